/*
 * Runs the ringtone service synchronously for each sound kind and checks what it leaves behind:
 * the clip copied byte for byte into the matching public folder, one media row flagged for that
 * kind alone, the system default for that kind pointing at that row, and a success broadcast. A
 * missing clip must leave none of these and broadcast an error instead. A small in-memory media
 * provider takes the inserts, and a local receiver records every broadcast action in arrival
 * order, so each test can read the service's answer once setSound returns.
 */
package com.MiviVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * "Set as ringtone / notification / alarm" from a bundled clip, as a screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Robolectric has no MediaStore: this keeps the inserted rows and answers their MIME type, which
     * RingtoneManager asks for before it takes a sound.
     */
    public static class MediaProvider extends ContentProvider
    {
        /**
         * Static so the tests can read the rows the service inserted; every provider instance
         * shares it, so it holds only the current test's inserts once onCreate has emptied it.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            // Robolectric.setupContentProvider in each setUp attaches a new provider, which calls
            // this, so rows from an earlier test are dropped here.
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // Ids count from 1 in insert order: the third insert into the external audio table
            // gives .../media/3, which the first test expects as the alarm default.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri)
        {
            // Maps the id back to its list index, so id 3 reads rows.get(2); ids never handed out,
            // including 0 or negative ones, answer null.
            int row = (int) ContentUris.parseId(uri) - 1;
            return row >= 0 && row < rows.size() ? rows.get(row).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions the local receiver has seen, in order; the first test reads entry i after its i-th
     * call.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp()
    {
        // The screens start the service only with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Matches both answers the service can send, so a test tells success from failure by the
        // action alone.
        IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager posts deliveries to the main looper, so answers stays empty until
        // setSound idles it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String uri, String folder, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The item is marked as an asset, so its uri is an asset path, prefixed with the folder
        // extra when that is non-empty: "tone2.ogg" with folder "audio" reads audio/tone2.ogg,
        // while a null or empty folder leaves the path as given.
        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Low Tone", "", TrackType.ASSET));
        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", type);
        // Runs the service's handling on the test thread to its end, so the copy, the row and the
        // settings change already exist when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Then delivers the queued broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the bundled clip whole, as the reference the copy must match.
     */
    private byte[] asset(String path) throws Exception
    {
        try (InputStream in = app.getAssets().open(path))
        {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachKindIsCopiedRegisteredAndSet() throws Exception
    {
        // Three parallel arrays indexed by kind: i picks the type passed in, the folder the copy
        // must land in and the one flag its row must set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++)
        {
            // The last one names its clip under the playlist folder, the others from the asset root.
            if (i < 2)
                setSound("audio/tone1.ogg", i == 0 ? null : "", types[i]);
            else
                setSound("tone2.ogg", "audio", types[i]);

            assertEquals("com.MiviVan.SetRingtoneService.RINGTONE_SET", answers.get(i));
            // The copy keeps only the clip's file name: audio/tone1.ogg lands as tone1.ogg in
            // Ringtones and Notifications, and tone2.ogg lands in Alarms.
            File copy = new File(Environment.getExternalStoragePublicDirectory(directories[i]), i < 2 ? "tone1.ogg" : "tone2.ogg");
            assertArrayEquals(asset(i < 2 ? "audio/tone1.ogg" : "audio/tone2.ogg"), Files.readAllBytes(copy.toPath()));
            // Rows accumulate across the loop, one per call, so the i-th call's row sits at index
            // i.
            ContentValues row = MediaProvider.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            // Exactly one flag is true: on the notification pass (i = 1) IS_NOTIFICATION must be
            // true and IS_RINGTONE and IS_ALARM false; the flag name serves as the failure
            // message.
            for (int j = 0; j < flags.length; j++)
                assertEquals(flags[j], i == j, row.getAsBoolean(flags[j]));
            // The default for each kind names the row just inserted, with id i + 1.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void missingFileAnswersError() throws Exception
    {
        setSound("audio/missing.ogg", null, RingtoneManager.TYPE_RINGTONE);

        // Only the error answer, with no success broadcast before or after it.
        assertEquals(List.of("com.MiviVan.SetRingtoneService.ERROR"), answers);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "missing.ogg").exists());
        // Nothing was inserted, and the ringtone default stays unset.
        assertEquals(0, MediaProvider.rows.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
