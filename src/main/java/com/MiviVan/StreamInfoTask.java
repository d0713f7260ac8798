/*
 * Reads a track's metadata in doInBackground with MediaMetadataRetriever from the one path or URL
 * passed to execute. onPostExecute then hands the resulting TrackInfo, or null on failure, to the
 * listener.
 */
package com.MiviVan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not a bundled asset: a local path or a remote file's URL.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        // Only the first parameter is used; any others are ignored.
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // setDataSource(String) takes file paths only; a URL needs the variant with headers.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            // TrackInfo is constructed from the retriever before the finally block releases it.
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // A missing file or unreadable data: the listener gets null.
            return null;
        }
        finally
        {
            try
            {
                // Runs on both success and failure, so the retriever's native resources are freed
                // every time.
                retriever.release();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfo(info);
    }
}
