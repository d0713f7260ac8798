/*
 * An IntentService that handles one download request at a time on its worker thread. It streams
 * the HTTP response into a temporary file, then renames that file onto the target. Each stage is
 * sent as a local broadcast with the request's extras attached. Cancels skip the queue:
 * onStartCommand records a cancel time per URI in a concurrent map. The worker checks that map
 * before it starts and after every read, comparing it with the request's TIMESTAMP. The temporary
 * path comes from the AudioCacheMap named by AUDIO_CACHE_FILENAME when one exists.
 */
package com.MiviVan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into a temporary file and moves it to TO_PATH when complete. It
 * reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR; each report carries the
 * request's extras, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back with it.
 */
public class FileDownloader extends IntentService
{
    /**
     * The action of a cancel request; it carries FROM_URI and may carry TIMESTAMP.
     */
    private static final String CANCEL = "com.MiviVan.FileDownloader.action.CANCEL";
    // Minimum time between two PROGRESS reports.
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Latest cancel time by URI. A download whose request is not newer is cancelled, whether it
     * is running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Downloads run one after another on the worker thread, so CANCEL takes effect here at once.
     * It is still queued, only so the service stops when the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each intent arrives, before the intent joins the queue,
        // so the cancel time is recorded while an earlier download is still reading.
        if (intent != null && CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra("com.MiviVan.extra.FROM_URI");
            // A cancel without TIMESTAMP uses its arrival time, so it cancels every request for
            // that URI stamped up to that moment.
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra("com.MiviVan.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requestTime)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a request stamped 1000 is cancelled by a cancel stamped 1000 or later, while a
        // request stamped 1001 after a cancel at 1000 runs. A request without TIMESTAMP reads 0,
        // so any recorded cancel for its URI stops it.
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // Cancel intents were already handled in onStartCommand; here they only hold their place
        // in the queue.
        if (request == null || CANCEL.equals(request.getAction()))
            return;

        String fromUri = request.getStringExtra("com.MiviVan.extra.FROM_URI");
        String toPath = request.getStringExtra("com.MiviVan.extra.TO_PATH");
        long requestTime = request.getLongExtra("com.MiviVan.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, requestTime))
        {
            report("com.MiviVan.FileDownloader.broadcast.CANCELLED", request);
            return;
        }
        report("com.MiviVan.FileDownloader.broadcast.DOWNLOADING", request);

        File target = new File(toPath);
        // Without OVERWRITE, an existing target is reported as DOWNLOADED without touching the
        // network.
        if (target.exists() && !request.getBooleanExtra("com.MiviVan.extra.OVERWRITE", false))
        {
            // The file is there already and may not be replaced.
            report("com.MiviVan.FileDownloader.broadcast.DOWNLOADED", request);
            return;
        }

        // AudioCacheService keeps the temporary path in the cache map, not in the request.
        String cacheName = request.getStringExtra("com.MiviVan.extra.AUDIO_CACHE_FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(cacheName);
        String tempPath = map != null ? map.getTempPath(fromUri) : "";
        // The map's temporary path wins. With no map or an empty path, the data goes to the target
        // path plus ".part", so a partial download never sits at the target path itself.
        File temp = new File(tempPath.length() > 0 ? tempPath : toPath + ".part");

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.MiviVan.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Any response code other than 200 is thrown as an IOException and ends as an ERROR
            // report.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + fromUri);

            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.MiviVan.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null)
            {
                // The type without parameters such as "; charset=UTF-8".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                // The match against the list is exact, so only lowercase entries without
                // parameters can match.
                if (unacceptable.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
            }

            // AudioCacheService reads a total of 0 as unknown; getContentLength gives -1.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS report.
            long lastReport = 0;
            boolean cancelled = false;
            // mkdirs creates the temporary file's folder when it is missing. Its result is not
            // checked; a folder that can't be made shows up as the FileOutputStream failing to
            // open.
            File directory = temp.getParentFile();
            if (directory != null)
                directory.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    // The cancel check runs after each read and before each write, so a cancel
                    // stops the copy within one 8192-byte buffer.
                    if (isCancelled(fromUri, requestTime))
                    {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;

                    long now = System.currentTimeMillis();
                    // Example: with a report at time t, chunks at t+200 and t+600 give one more
                    // report, at t+600.
                    if (now - lastReport >= PROGRESS_INTERVAL)
                    {
                        lastReport = now;
                        Intent progress = resultIntent("com.MiviVan.FileDownloader.broadcast.PROGRESS", request);
                        progress.putExtra("com.MiviVan.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.MiviVan.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }

            // Both streams are closed by this point, so the partial file can be deleted.
            if (cancelled)
            {
                temp.delete();
                report("com.MiviVan.FileDownloader.broadcast.CANCELLED", request);
                return;
            }
            // The target is removed before the rename. If either step fails, the exception sends
            // control to the catch, which deletes the temporary file and reports ERROR.
            if ((target.exists() && !target.delete()) || !temp.renameTo(target))
                throw new IOException("Unable to move " + temp + " to " + target);
            report("com.MiviVan.FileDownloader.broadcast.DOWNLOADED", request);
        }
        catch (IOException e)
        {
            // Every IOException ends here, whether it came from the connection, the content
            // checks, the copy or the move. The partial file is deleted and ERROR carries the
            // exception message.
            temp.delete();
            Intent error = resultIntent("com.MiviVan.FileDownloader.broadcast.ERROR", request);
            error.putExtra("com.MiviVan.extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
        finally
        {
            // This also runs on the cancelled return inside the try, so the connection is always
            // released.
            if (connection != null)
                connection.disconnect();
        }
    }

    private static Intent resultIntent(String action, Intent request)
    {
        // Every report copies all request extras, so a receiver gets back FROM_URI, TO_PATH and
        // whatever else the requester sent.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void report(String action, Intent request)
    {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent(action, request));
    }
}
