/*
 * A failed delete does not stop the loop, and the callback gets one combined result, so it cannot
 * tell which file was left behind.
 */
package net.mivorio.dev734430.app824050;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files on a background thread and reports the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // With no paths the result stays true; &= does not short-circuit, so later deletes
            // still run after one returns false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteComplete(success);
    }
}
