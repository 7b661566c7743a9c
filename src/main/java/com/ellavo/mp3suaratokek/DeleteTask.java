package com.ellavo.mp3suaratokek;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback, on the main thread, whether it was
 * deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean isSuccessful);
    }

    private final Callback callback;

    public DeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isSuccessful) {
        callback.onResult(isSuccessful);
    }
}
