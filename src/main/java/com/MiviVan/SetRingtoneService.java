/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * its playlist folder and the sound type from the extras, then runs copyToStorage, register and
 * RingtoneManager in that order, each step using the result of the one before. An IOException or
 * RuntimeException at any step ends the request with the ERROR broadcast. Both broadcasts carry no
 * extras and go through LocalBroadcastManager, so only receivers in this process get them.
 */
package com.MiviVan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the public
 * directory of that kind on external storage, registers the copy in MediaStore as that kind of
 * sound and sets it through RingtoneManager. The screens check storage, permissions and the
 * WRITE_SETTINGS grant before they start it, and learn the outcome from the RINGTONE_SET or ERROR
 * local broadcast.
 */
public class SetRingtoneService extends IntentService
{
    private static final String EXTRA_AUDIO_ITEM = "com.MiviVan.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.MiviVan.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.MiviVan.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.MiviVan.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.MiviVan.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the track is set as the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try
        {
            File file = copyToStorage(item, folder, type);
            Uri uri = register(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(RINGTONE_SET);
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException covers a missing item or an unknown type, and the SecurityException
            // of a MediaStore or Settings write the app may not make.
            broadcast(ERROR);
        }
    }

    /**
     * Copies the track under its own file name into the public directory for the type.
     */
    private File copyToStorage(AudioItem item, String folder, int type) throws IOException
    {
        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists.
        if (directory == null || !(directory.isDirectory() || directory.mkdirs()))
            throw new IOException("No directory for ringtone type " + type);
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.isEmpty())
            throw new IOException("No file name in " + item.uri);

        File file = new File(directory, name);
        // FileOutputStream truncates an existing file of this name, so setting the same track
        // again rewrites it from the start.
        try (InputStream in = openSource(item, folder); OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        }
        catch (IOException e)
        {
            // A partial copy must not be left behind as a sound.
            file.delete();
            // Rethrown so that onHandleIntent sends ERROR.
            throw e;
        }
        return file;
    }

    /**
     * Where the track's bytes come from: a bundled asset under the playlist folder (none means the
     * asset root), otherwise the item's URL.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        // When AudioCacheMap.sharedCopy returns a file, that file is read and the network is not
        // used.
        File cached = AudioCacheMap.sharedCopy(item.uri);
        if (cached != null)
            return new FileInputStream(cached);
        // getInputStream throws an IOException for an HTTP error status, so the copy fails before
        // any byte is written.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection.getInputStream();
    }

    /**
     * Registers the copy in MediaStore as a sound of the type alone and returns its content URI.
     */
    private Uri register(File file, AudioItem item, int type) throws IOException
    {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // "/storage/Ringtones/Song.MP3" gives "mp3", which MimeTypeMap maps to audio/mpeg. A name
        // without a dot makes lastIndexOf return -1, so the whole path becomes the lookup key and
        // usually finds no type.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Without one, MediaStore derives the type from the file name.
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // IS_MUSIC false keeps the copy out of the music listings of other apps.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The same track set again has the same path: its old row goes, or the insert is refused.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // A null result from insert is turned into an IOException, so onHandleIntent sends ERROR
        // instead of setting a null default.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            throw new IOException("MediaStore did not register " + path);
        return uri;
    }

    /**
     * copyToStorage calls this first, so an unknown type throws before any file is created, and
     * onHandleIntent reports it as ERROR.
     */
    private static String directoryFor(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
    }

    private void broadcast(String action)
    {
        Intent intent = new Intent(action);
        // A receiver's filter must include CATEGORY_DEFAULT, because every category of an intent
        // has to appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
