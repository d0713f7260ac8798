/*
 * doInBackground turns the stream URL into its server's status-page URL, fetches a bounded amount
 * of that page and parses the first status line. When a step fails, it records an error code in a
 * field and returns empty metadata. onPostExecute then checks that field to report the error
 * before delivering the result. url and errorCode are written in the background step and read
 * afterwards, so each instance serves one execution.
 */
package com.MiviVan;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page and parses it into StreamMetadata. The page is the
 * SHOUTcast v1 /7.html at the root of the stream's server, whose body is one CSV line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamInfoTask2 extends TrackInfoTask<String, StreamMetadata>
{
    /**
     * Both methods are called on the main thread. A failure first reports the stream URL with its
     * code to onError, then delivers StreamMetadata.empty() to onLoaded so the screen still shows
     * the item.
     */
    public interface AudioLoadListener
    {
        void onLoaded(StreamMetadata metadata);

        void onError(String url, int code);
    }

    /**
     * The status page could not be fetched.
     */
    private static final int ERROR_UNREACHABLE = -1;
    /**
     * The page came but holds no status line.
     */
    private static final int ERROR_NO_STATUS = -3;

    private static final int TIMEOUT_MS = 15000;
    /**
     * A status page is a few hundred bytes; a server that answers with the stream itself is cut
     * off here.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final AudioLoadListener listener;
    private String url;
    /**
     * 0 means success; both error constants are negative, so they never read as 0.
     */
    private int errorCode;

    public StreamInfoTask2(AudioLoadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params)
    {
        // Kept so that onPostExecute can name the stream in onError.
        url = params[0];
        String page;
        try
        {
            page = fetch(statusPageUrl(url));
        }
        catch (IOException e)
        {
            // This covers a malformed stream URL, since MalformedURLException is an IOException,
            // as well as a timeout or a status other than 200.
            errorCode = ERROR_UNREACHABLE;
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = parse(page);
        if (metadata == null)
        {
            errorCode = ERROR_NO_STATUS;
            return StreamMetadata.empty();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        if (errorCode != 0)
            listener.onError(url, errorCode);
        listener.onLoaded(metadata);
    }

    /**
     * scheme://host:port/7.html of the server the stream URL names.
     */
    private static URL statusPageUrl(String streamUrl) throws IOException
    {
        URL stream = new URL(streamUrl);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    private static String fetch(URL page) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try
        {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A SHOUTcast v1 server answers a client that is not a browser with the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[4096];
                int read;
                // The cap is checked before each read, so one more 4096-byte read can follow a
                // body of 16383 bytes, giving at most 20479 bytes.
                while (body.size() < MAX_PAGE_BYTES && (read = in.read(buffer)) != -1)
                    body.write(buffer, 0, read);
            }
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return body.toString("UTF-8");
        }
        finally
        {
            // Runs on the error path too, so a refused status still releases the connection.
            connection.disconnect();
        }
    }

    /**
     * The first line of the page's text that holds six numbers and a title, or null. The title is
     * the rest of the line, so commas in it are kept.
     */
    private static StreamMetadata parse(String page)
    {
        // Every tag ends a line, so the CSV line stands alone whatever markup surrounds it.
        for (String line : page.replaceAll("<[^>]*>", "\n").split("\n"))
        {
            // A limit of 7 leaves the rest of the line in the last field:
            // "12,1,40,100,9,128,Artist - Song, Live" splits into six numbers and "Artist - Song,
            // Live".
            String[] fields = line.trim().split(",", 7);
            // A line with fewer than six commas cannot be the status line.
            if (fields.length < 7)
                continue;
            try
            {
                // Any of the first six fields that is not an integer throws, so the line is
                // skipped and the next one is tried; trim allows spaces around the numbers.
                return new StreamMetadata(Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                        Integer.parseInt(fields[5].trim()),
                        // The page is HTML, so the title comes with its characters escaped.
                        Html.fromHtml(fields[6]).toString().trim());
            }
            catch (NumberFormatException e)
            {
                // Not the status line.
            }
        }
        // A null result makes doInBackground record ERROR_NO_STATUS.
        return null;
    }
}
