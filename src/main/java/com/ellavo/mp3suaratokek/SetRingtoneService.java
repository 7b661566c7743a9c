package com.ellavo.mp3suaratokek;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track's sound as the default ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager TYPE_* value). The asset, or for a remote track the file at its URL, is copied to
 * the shared folder for that type, added to the media store and made the default. The user is told
 * in a toast, and RINGTONE_SET or ERROR is broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", -1);

        // The folder, flag column and name of each type; any other type throws, as in the screens.
        String directory;
        String flag;
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        try {
            String assetPath = TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, new File(item.url).getName());
            InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.url).openStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(flag, true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not add " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            showToast(getString(R.string.unable_to_set_sound, typeName));
            broadcast("com.ellavo.mp3suaratokek.SetRingtoneService.ERROR");
            return;
        }
        showToast(getString(R.string.sound_set, typeName));
        broadcast("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_SET");
    }

    /** Shows the toast on the main thread; this runs on the worker thread. */
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void broadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
