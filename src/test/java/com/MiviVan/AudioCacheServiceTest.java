/*
 * Drives AudioCacheService through its public calls under Robolectric, with a LocalHttp server
 * serving the downloads. The services it starts are not run by the framework: runStartedServices
 * pops each started Intent, runs it as an IntentService on the test thread and idles the main
 * looper so results and local broadcasts arrive before the next assertion. A receiver collects
 * every cache broadcast in order, and each test begins from bind() with both files' registrations
 * cleared.
 */
package com.MiviVan;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService as a screen uses it: bound, then called. The services it starts are handed
 * their Intents here, and their broadcasts delivered by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * The file every test starts in; tests that restart the service read it back from app storage.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * A screen's own cache file, used to switch away from SHARED and as the file merged into it.
     */
    private static final String SCREEN = "Audio395375_cache.dat";
    /**
     * The exact bytes the server returns for the track; downloads are compared to them byte for
     * byte.
     */
    private static final byte[] AUDIO = "OggS not really a track".getBytes(StandardCharsets.US_ASCII);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Short class names of every service started, in order, so a test can tell whether
     * FileDownloader or AudioCacheSaver ran; tests clear it before the step they check.
     */
    private final List<String> started = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private LocalHttp http;

    @Before
    public void setUp() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileDeleter's background half runs at once; its result still comes through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The registry is static and outlives a test, as it outlives a service.
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(SCREEN, null);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction("com.MiviVan.AudioCache.broadcast." + action);
        // An IntentFilter matches only Intents whose categories it all lists, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);

        http = new LocalHttp()
                .serve("/media/track.ogg", "audio/ogg", AUDIO)
                .serve("/page.html", "text/html; charset=UTF-8", "<html></html>".getBytes(StandardCharsets.US_ASCII));
        bind();
    }

    @After
    public void tearDown()
    {
        http.close();
    }

    /**
     * Binds a new service and selects the shared cache file, as the screens do.
     */
    private void bind()
    {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
        service = (AudioCacheService) binder.serviceReference.get();
        service.selectFile(SHARED);
        // Selecting a file can start services; running them now lets the clear below leave each
        // test only its own broadcasts.
        runStartedServices();
        broadcasts.clear();
    }

    /**
     * Hands every Intent the app started to its service, then delivers the broadcasts.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices()
    {
        // Idles first so work the service posted to the main thread gets to start its services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until the queue is empty, so a service started by another one's result is run in
        // the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            started.add(intent.getComponent().getShortClassName());
            try
            {
                Class<? extends IntentService> worker =
                        (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                // create, handleIntent and destroy run the worker's whole life synchronously on
                // the test thread.
                Robolectric.buildIntentService(worker, intent).create().handleIntent().destroy();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The newest broadcast of that action, or null when none came; tests read extras straight from
     * it, so a missing broadcast fails with a NullPointerException.
     */
    private Intent lastBroadcast(String action)
    {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals("com.MiviVan.AudioCache.broadcast." + action))
                found = intent;
        return found;
    }

    @Test
    public void downloadIsCachedThenAnsweredFromCacheThenDeleted() throws Exception
    {
        String url = http.url("/media/track.ogg");
        assertTrue(service.requestDownload(url));
        // Runs FileDownloader against the local server, then delivers its result.
        runStartedServices();

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        File file = new File(service.getFilePath(item.fileName));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), lastBroadcast("DOWNLOADED").getStringExtra("com.MiviVan.extra.TO_PATH"));
        // Foreground work has ended by the time the download's broadcast is handled.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The second request is answered from the cache: no download, no foreground.
        started.clear();
        assertTrue(service.requestDownload(url));
        runStartedServices();
        assertEquals(url, lastBroadcast("ALREADY_IN_CACHE").getStringExtra("com.MiviVan.extra.FROM_URI"));
        assertFalse(started.contains(".FileDownloader"));
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.deleteCachedFile(url));
        // FileDeleter's background half already ran inline; idling only delivers its result.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(url, lastBroadcast("DELETED").getStringExtra("com.MiviVan.extra.FROM_URI"));
        assertFalse(service.hasCachedFile(url));
    }

    @Test
    public void overwriteReplacesTheCachedFile() throws Exception
    {
        String url = http.url("/media/track.ogg");
        assertTrue(service.requestDownload(url));
        runStartedServices();
        File file = new File(service.getFilePath(service.getItem(url).fileName));
        // Spoils the cached copy so only a second real download can restore the bytes.
        Files.write(file.toPath(), "stale".getBytes(StandardCharsets.US_ASCII));

        // With the second argument true a cached url is fetched again and written over the stale
        // file.
        assertTrue(service.downloadAudio(url, true, false, null));
        runStartedServices();
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadForACacheSwitchedAwayFromEndsItsForegroundWork()
    {
        String url = http.url("/page.html");
        // The download is queued for SHARED, and the switch below happens before it runs.
        assertTrue(service.requestDownload(url));
        service.selectFile(SCREEN);
        runStartedServices();
        // The download still ends for a file no longer selected, and foreground work stops with
        // it.
        assertTrue(shadowOf(service).isForegroundStopped());

        started.clear();
        // SCREEN holds no item for the url, so a new request starts FileDownloader again.
        assertTrue(service.requestDownload(url));
        runStartedServices();
        assertTrue(started.contains(".FileDownloader"));
    }

    @Test
    public void changeMadeWhileSavingIsSavedNextTime() throws Exception
    {
        service.setItemStatus("http://a/1.ogg", CacheItem.CacheState.QUEUED);
        // Switching files saves the shared one; the screen's file changes before that save ends.
        service.selectFile(SCREEN);
        Thread.sleep(5);
        // Made in SCREEN after the switch, this change has to reach disk through a later save.
        service.setItemStatus("http://a/2.ogg", CacheItem.CacheState.QUEUED);
        runStartedServices();

        // Destroying the service saves SCREEN, the selected file, including the second change.
        controller.destroy();
        runStartedServices();
        // Dropping the registration makes the next selectFile read SCREEN from disk.
        AudioCacheService.registerCache(SCREEN, null);
        bind();
        service.selectFile(SCREEN);
        runStartedServices();
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://a/2.ogg").state);
    }

    @Test
    public void pageOfUnacceptableTypeEndsInError()
    {
        String url = http.url("/page.html");
        assertTrue(service.requestDownload(url));
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        // The ERROR broadcast names the url under the FILE extra, with a non-null message beside
        // it.
        assertEquals(url, lastBroadcast("ERROR").getStringExtra("com.MiviVan.extra.FILE"));
        assertNotNull(lastBroadcast("ERROR").getStringExtra("com.MiviVan.extra.ERROR_MESSAGE"));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.hasCachedFile(url));
    }

    @Test
    public void savedCacheLoadsBackItemsAndFlags()
    {
        // 1500 is stored as the item's value and must come back unchanged after the reload.
        service.updateItem("http://a/1.ogg", 1500, CacheItem.CacheState.DOWNLOADED);
        service.setItemFlag("http://a/1.ogg", true);
        service.setItemStatus("http://a/2.ogg", CacheItem.CacheState.QUEUED);

        // Unbinding ends the service, which saves what changed.
        controller.destroy();
        runStartedServices();
        assertTrue(started.contains(".AudioCacheSaver"));
        assertTrue(app.getFileStreamPath(SHARED).exists());

        // As in a new process: nothing registered, so the file is read.
        AudioCacheService.registerCache(SHARED, null);
        // bind() selects SHARED again, which now reads the file written by the saver above.
        bind();
        CacheItem first = service.getItem("http://a/1.ogg");
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.state);
        assertTrue(first.pinned);
        assertEquals(1500, first.value);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://a/2.ogg").state);
        assertFalse(service.getItem("http://a/2.ogg").pinned);
    }

    @Test
    public void screenCacheFileIsMergedIntoSharedOneAndDeleted() throws Exception
    {
        // A map written straight to SCREEN's file, the way a screen's saved cache sits on disk.
        AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        screenMap.setFlag("http://a/screen.ogg", true);
        screenMap.setStatus("http://a/screen.ogg", CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, SCREEN, screenMap);
        // An item already in SHARED, to show the merge adds to it rather than replacing it.
        service.setItemStatus("http://a/shared.ogg", CacheItem.CacheState.QUEUED);

        service.mergeAndDelete(SCREEN);
        // Runs the services the merge started; its LOADED broadcast names the merged file.
        runStartedServices();

        assertEquals(SCREEN, lastBroadcast("LOADED").getStringExtra("com.MiviVan.extra.FILENAME"));
        assertTrue(service.hasCachedFile("http://a/screen.ogg"));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://a/shared.ogg").state);
        assertFalse(app.getFileStreamPath(SCREEN).exists());
        assertTrue(AudioCacheService.getCache(SHARED).contains("http://a/screen.ogg"));

        // A merged file is not asked for again.
        service.mergeAndDelete(SCREEN);
        // runStartedServices emptied the queue above, so null here means the repeated call started
        // nothing.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
