package com.ellavo.mp3suaratokek;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that comes in its intent to the app's private file FILENAME, and answers
 * with the broadcast SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.ellavo.mp3suaratokek.extra.AUDIO_CACHE");

        // The file holds the map as its parcel writes it.
        Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();

        String action = "com.ellavo.mp3suaratokek.AudioCacheSaver.broadcast.SAVED";
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            out.write(bytes);
        } catch (IOException e) {
            action = "com.ellavo.mp3suaratokek.AudioCacheSaver.broadcast.ERROR";
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ellavo.mp3suaratokek.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
