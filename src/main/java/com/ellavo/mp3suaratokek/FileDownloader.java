package com.ellavo.mp3suaratokek;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to the file TO_PATH, one download after another, and reports by broadcast:
 * DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). The action
 * CANCEL stops the download of FROM_URI that runs or is queued.
 */
public class FileDownloader extends IntentService {

    /** Names whose download is to stop; written on the main thread, read on the worker. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is marked at once, before the intents queued ahead of it run, and is queued itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.ellavo.mp3suaratokek.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FROM_URI");

        if ("com.ellavo.mp3suaratokek.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download queued before this cancel has run. A mark none of them took is for a
            // download that is not here, so it is answered as cancelled now.
            if (cancelled.remove(fromUri)) {
                broadcast("com.ellavo.mp3suaratokek.FileDownloader.broadcast.CANCELLED", intent, null);
            }
            return;
        }
        if (cancelled.remove(fromUri)) {
            broadcast("com.ellavo.mp3suaratokek.FileDownloader.broadcast.CANCELLED", intent, null);
            return;
        }

        File file = new File(intent.getStringExtra("com.ellavo.mp3suaratokek.extra.TO_PATH"));
        if (!intent.getBooleanExtra("com.ellavo.mp3suaratokek.extra.OVERWRITE", false) && file.exists()) {
            broadcast("com.ellavo.mp3suaratokek.FileDownloader.broadcast.DOWNLOADED", intent, null);
            return;
        }
        broadcast("com.ellavo.mp3suaratokek.FileDownloader.broadcast.DOWNLOADING", intent, null);

        // The body goes to a temporary file that becomes the file only when it is complete, so a
        // file at TO_PATH is never a part of a download.
        File temp = new File(file.getPath() + ".tmp");
        String error = null;
        boolean stopped = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.ellavo.mp3suaratokek.extra.ACCEPT_HEADER"));
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ellavo.mp3suaratokek.extra.UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            } else if (unacceptable.contains(mimeType)) {
                error = "Unacceptable type " + type;
            } else {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        stopped = cancelled.remove(fromUri);
                    }
                }
                if (!stopped && !temp.renameTo(file)) {
                    error = "Unable to write " + file;
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (stopped || error != null) {
            temp.delete();
        }
        if (stopped) {
            broadcast("com.ellavo.mp3suaratokek.FileDownloader.broadcast.CANCELLED", intent, null);
        } else if (error != null) {
            broadcast("com.ellavo.mp3suaratokek.FileDownloader.broadcast.ERROR", intent, error);
        } else {
            broadcast("com.ellavo.mp3suaratokek.FileDownloader.broadcast.DOWNLOADED", intent, null);
        }
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", request.getStringExtra("com.ellavo.mp3suaratokek.extra.FROM_URI"));
        intent.putExtra("com.ellavo.mp3suaratokek.extra.TO_PATH", request.getStringExtra("com.ellavo.mp3suaratokek.extra.TO_PATH"));
        intent.putExtra("com.ellavo.mp3suaratokek.extra.AUTOPLAY", request.getBooleanExtra("com.ellavo.mp3suaratokek.extra.AUTOPLAY", false));
        intent.putExtra("com.ellavo.mp3suaratokek.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
