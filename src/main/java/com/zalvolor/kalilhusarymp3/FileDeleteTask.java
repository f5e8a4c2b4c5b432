/*
 * Calls File.delete on the task's background thread for the first path given to execute. It then
 * passes the boolean result to the callback on the main thread; with a null callback the result is
 * dropped.
 */
package com.zalvolor.kalilhusarymp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then tells on the main thread whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onDeleteResult(success);
    }
}
