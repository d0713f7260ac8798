/*
 * Background task that reads the tags of a bundled asset. doInBackground gives the asset's
 * descriptor slice to a MediaMetadataRetriever, builds a TrackInfo from it, and in every case
 * releases the retriever and closes the descriptor. onPostExecute hands the result, which may be
 * null, to the listener.
 */
package com.MiviVan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The screen opens the descriptor with AssetManager.openFd and
 * hands it over; the task closes it when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        // Only the first descriptor passed to execute is used.
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An asset is a slice of the APK, so the retriever gets the file with offset and length.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            // The TrackInfo is built while the retriever is still open; the release in finally
            // comes after.
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // The retriever throws for data it can't parse; the listener gets null.
            return null;
        }
        finally
        {
            // Each close has its own try, so a failure in release still lets the descriptor close.
            try
            {
                retriever.release();
            }
            catch (IOException ignored)
            {
            }
            try
            {
                descriptor.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // onPostExecute runs on the UI thread; info is null when the retriever could not parse the
        // data.
        listener.onTrackInfo(info);
    }
}
