package com.mivorio.dev844351.app976472;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether every one of
 * them is gone. A file that no longer exists counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean isSuccess);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists())
                result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null)
            callback.onDeleteResult(result);
    }
}
