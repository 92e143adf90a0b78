/*
 * An AsyncTask whose result is true only when every path was deleted. Calling it with no paths at
 * all gives true.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths given to execute on a background thread, then tells the callback
 * on the main thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // Uses &= rather than && so that one failure does not stop the remaining paths from being
        // tried.
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, and the callback must not be null.
        callback.onDeleted(success);
    }
}
