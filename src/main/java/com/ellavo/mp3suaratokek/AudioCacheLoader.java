package com.ellavo.mp3suaratokek;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file FILENAME and answers with the broadcast LOADED
 * carrying it, or ERROR when the file cannot be read. A file that does not exist yet loads as an
 * empty map, so the service takes the name and saves under it later.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FILENAME");

        Intent reply = new Intent("com.ellavo.mp3suaratokek.AudioCacheLoader.broadcast.LOADED");
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            reply.putExtra("com.ellavo.mp3suaratokek.extra.AUDIO_CACHE", new AudioCacheMap());
        } else {
            try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
                byte[] bytes = new byte[(int) file.length()];
                in.readFully(bytes);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                reply.putExtra("com.ellavo.mp3suaratokek.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
                parcel.recycle();
            } catch (IOException | RuntimeException e) {
                // A file that cannot be read, or is not a map, gives no map.
                reply.setAction("com.ellavo.mp3suaratokek.AudioCacheLoader.broadcast.ERROR");
            }
        }

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ellavo.mp3suaratokek.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
