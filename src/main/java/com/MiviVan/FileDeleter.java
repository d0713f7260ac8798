/*
 * An AsyncTask that deletes the given paths in doInBackground and passes one combined result to
 * the callback in onPostExecute.
 */
package com.MiviVan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it. Success means every file is gone
 * afterwards.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A failed delete counts against success only when the file still exists, so a path
            // that was already gone, or never existed, reports success.
            if (!file.delete() && file.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
            callback.onFinished(success);
    }
}
