/*
 * Keeps the cache map of audio items for the cache file now selected, and drives separate loader,
 * saver, downloader and updater services by intent. Their outcomes come back as local broadcasts,
 * which four inner receivers turn into changes to the map, re-broadcasts and follow-up work.
 * Clients either bind and call the public methods directly, or send start intents carrying
 * SAVE_CACHE, LOAD_CACHE, DOWNLOAD or DELETE actions. The state shared by these paths is the
 * current map and its name, a static registry of maps by cache file name, timestamps used to tell
 * whether the map needs saving, and markers for the one load and one save in flight. A count of
 * active downloads keeps a single progress notification in the foreground; when the count reaches
 * zero, the service saves if anything changed and leaves the foreground.
 */
package com.MiviVan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the cache load task for its clients; every status callback and delete listener it owns
 * is attached to whichever map is current.
 */
public class AudioCacheService extends Service implements CacheLoadTask
{
    /**
     * Name of the SharedPreferences file that holds the "notfound_" flags written by markNotFound
     * and read by isNotFound.
     */
    private final static String PREFERENCES = "AudioCacheService";
    /**
     * Static, so it is shared by all instances in the process; it maps a cache file name to its
     * map and stays null until the first registerCache call.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Name of the cache file that currentMap stands for, empty until switchCache runs; it is the
     * default name for SAVE_CACHE and LOAD_CACHE and is tagged onto download intents so results
     * can be matched to a cache.
     */
    private String currentName = "";
    /**
     * A name waiting to be loaded; the saver receiver loads it once the running save ends, and
     * loadFile clears it when it starts that load.
     */
    private String queuedName = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * lastChangeTime moves on every status change or load; on SAVED, lastSaveTime is set to
     * saveStartTime, the moment the save began, so edits made while the save ran still count as
     * unsaved.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Name of the load or save in flight, or "" when none is; loadFile and startSaving refuse a
     * second request for the same name, and the receivers drop results for other names.
     */
    private String loadingFileName, savingFileName;
    /**
     * Keys of downloads started or reported as DOWNLOADING; it is set back to null when it
     * empties, so every reader checks for null first.
     */
    private Set<String> downloadingItems;
    /**
     * Incremented once per showForegroundNotification and decremented as downloads finish; it is
     * clamped at 0, and reaching 0 triggers the save and the exit from foreground.
     */
    private int activeDownloads;
    /**
     * Each receiver field is null while that receiver is not registered; onCreate registers it and
     * onDestroy unregisters it and clears the field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Created once and reused, so progress updates rebuild the same notification rather than a new
     * one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Turns deletions reported by a map into DELETED or ERROR broadcasts; switchCache and the
     * merge path attach it to each map they adopt, and onDestroy detaches it.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public void onFileDeleted(String filename, String path, boolean success)
        {
            if (success)
                broadcastDeleted(filename, path);
            else
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The initial map before any cache is selected; items added now can be merged into the first
     * cache chosen (see selectFile), and accessors fall back to neutral values once onDestroy
     * nulls it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultSize(), deleteListener);

    /**
     * Attached to the current map; each item status change marks the cache dirty, broadcasts
     * STATUS_CHANGE with the item key and state, then calls statusListener.
     */
    private CacheLoadTask.StatusListener statusCallback = new CacheLoadTask.StatusListener()
    {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status)
        {
            // This timestamp is what makes isDirty true, so the next saveIfChanged writes the
            // change.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.MiviVan.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name string, which receivers can turn back with
            // CacheItem.CacheState.valueOf.
            intent.putExtra("com.MiviVan.extra.STATUS", status.name());
            intent.putExtra("com.MiviVan.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(filename, status);
        }
    };
    /**
     * Optional extra listener, called after the broadcast only when non-null.
     */
    private CacheLoadTask.StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands bound clients a binder around this instance so they can call its public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older releases the channel id given to
        // the builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The id "audio_cache" must match the channel id in getNotificationBuilder; low
            // importance, no badge, lights or vibration, and hidden on the lock screen keep the
            // progress notice quiet.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map, so this only replaces a null or the shared
        // EMPTY map; attaching statusCallback is what routes item changes to broadcasts.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(getDefaultSize(), deleteListener);
        currentMap.statusCallback = statusCallback;

        // Registration is guarded by the null field; onDestroy nulls it again after unregistering.
        if (downloaderReceiver == null)
        {
            // Listens for every downloader result; the filter's CATEGORY_DEFAULT is needed because
            // those broadcasts carry that category, and a filter must list every category an
            // intent has.
            IntentFilter intentFilter = new IntentFilter("com.MiviVan.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.MiviVan.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.MiviVan.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.MiviVan.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.MiviVan.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.MiviVan.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.MiviVan.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.MiviVan.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty marker lets the first startSaving pass its duplicate-name check.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.MiviVan.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.MiviVan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.MiviVan.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.MiviVan.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // An empty marker lets the first loadFile pass its duplicate-name check.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            // These results concern downloads that were recorded into a cache other than the
            // current one, handed over in FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.MiviVan.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.MiviVan.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.MiviVan.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(@NonNull Intent intent, int flags, int startId)
    {
        // The intent must carry an action, since it is compared with equals right away; START and
        // SET_ITEM only start the service and do nothing more.
        String action = intent.getAction();
        if (action.equals("com.MiviVan.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.MiviVan.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.MiviVan.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentName; if both are empty,
            // startSaving returns without doing anything.
            if ((filename == null || filename.length() == 0) &&
                    currentName != null && currentName.length() > 0)
                filename = currentName;

            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.MiviVan.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty())
                saveCache(filename);
        }
        else if (action.equals("com.MiviVan.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.MiviVan.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentName != null && currentName.length() > 0)
                filename = currentName;

            // loadFile ignores empty names and a repeat of the load already running.
            loadFile(filename);
        }
        else if (action.equals("com.MiviVan.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.MiviVan.AudioCache.action.DOWNLOAD"))
        {
            // The extras map one to one onto downloadAudio's parameters; its boolean result is
            // dropped on this path.
            downloadAudio(intent.getStringExtra("com.MiviVan.extra.FROM_URI"),
                    intent.getBooleanExtra("com.MiviVan.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.MiviVan.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.MiviVan.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.MiviVan.AudioCache.action.DELETE"))
        {
            // The key of the item to delete travels in FROM_URI.
            deleteCachedFile(intent.getStringExtra("com.MiviVan.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        // Receivers go first so no result can reach the map after its listeners are removed below.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the save marker before saveIfChanged stops the duplicate-name check from
            // blocking this last save of the current cache.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a final save of currentMap under currentName if it changed; with no name
        // selected, startSaving does nothing.
        saveIfChanged();
        if (currentMap != null)
        {
            // The map can stay reachable through the static registry, so its callbacks are cut to
            // keep it from calling into this destroyed service.
            currentMap.statusCallback = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Size argument passed to every new AudioCacheMap this service creates.
     */
    static int getDefaultSize()
    {
        return 1024;
    }

    /**
     * Ignores an empty name; a null map removes the entry, which is needed because
     * ConcurrentHashMap rejects null values, and any other map replaces the previous one for that
     * name.
     */
    public static void registerCache(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;

        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name, before the first registration, or when the name was never
     * registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * With no registered map, a new map is made, given the current items when asked, registered
     * and filled later by the loader's LOADED result. An existing map gets this service's
     * listeners and, when asked, absorbs the current items.
     */
    private void switchCache(String filename, boolean mergeToPrevious)
    {
        // A map already registered for this name is reused rather than loaded again.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null)
        {
            AudioCacheMap previous = currentMap;
            // The new map gets the default size and this service's listeners; previous is kept
            // only so its items can be merged in.
            currentMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), deleteListener);
            currentMap.statusCallback = statusCallback;
            if (mergeToPrevious && previous != null)
                currentMap.mergeFrom(previous);
            // Registered before the load starts; when LOADED returns for this name while it is
            // still current, switchCache runs again and takes the else branch with this same map.
            registerCache(filename, currentMap);
            loadFile(filename);
        }
        else
        {
            map.deleteListener = deleteListener;
            map.statusCallback = statusCallback;
            // The identity check stops a map from merging into itself, which is the case when the
            // LOADED handler calls switchCache for the name that is already current.
            if (mergeToPrevious && currentMap != null && map != currentMap)
                map.mergeFrom(currentMap);
            currentMap = map;
        }
        // Set in both branches, after the map has changed.
        currentName = filename;
    }

    /**
     * False for a null or empty name and for a name never flagged; the key is "notfound_" followed
     * by the cache file name.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        boolean isNotFound = false;
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences s = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            if (s != null)
                isNotFound = s.getBoolean("notfound_" + filename, false);
        }
        return isNotFound;
    }

    /**
     * Flags a cache name so mergeAndDelete skips it from then on; apply updates memory at once and
     * writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences s = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (s == null)
            return;
        SharedPreferences.Editor e = s.edit();
        if (e == null)
            return;
        e.putBoolean("notfound_" + filename, true);
        e.apply();
    }

    final void loadFile(String filename)
    {
        // Skips empty names and the load already in flight; loadingFileName is set before the
        // service starts, so a second call made before the result arrives is ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
        {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.MiviVan.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loadIntent);
            // A queued name that is loaded now needs no later load from the saver receiver.
            if (filename.equals(queuedName))
                queuedName = "";
        }
    }

    /**
     * Used by selectFile before switching away: the outgoing map is registered under its name,
     * then saved.
     */
    private void saveCurrent()
    {
        registerCache(currentName, currentMap);
        saveCache(currentName);
    }

    private boolean isDirty()
    {
        // Example: a change at 1500 after a save that started at 1000 gives 1500 > 1000, so the
        // cache is dirty.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged()
    {
        // Nothing is saved when no change is newer than the start of the last successful save.
        if (isDirty())
        {
            long now = System.currentTimeMillis();

            startSaving(currentName, currentMap);
        }
    }

    final boolean isPendingDownload(String url)
    {
        // False when nothing is pending, because the set is null then.
        return downloadingItems != null && url != null && downloadingItems.contains(url);
    }

    private void markDownloading(String fromUri)
    {
        // ArraySet suits a handful of keys; adding a key that is already there changes nothing, so
        // a DOWNLOADING report for a queued key is harmless.
        if (downloadingItems == null)
            downloadingItems = new android.support.v4.util.ArraySet<>();
        downloadingItems.add(fromUri);
    }

    /**
     * Takes one finished download off the books: the key leaves the set, and the counter drops
     * even if the key was not in the set.
     */
    private void releasePendingDownload(String fromUri)
    {
        if (downloadingItems != null)
        {
            downloadingItems.remove(fromUri);
            if (downloadingItems.isEmpty())
                downloadingItems = null;
        }

        --activeDownloads;
        // At zero the counter is clamped so extra releases cannot push it negative, any unsaved
        // change is saved, and stopForeground(true) also removes the notification.
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once on the "audio_cache" channel with the system download icon; setOnlyAlertOnce
        // keeps repeated progress updates from alerting again, and content text and progress set
        // later persist on this builder.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification)
    {
        // Each download adds one to the counter, but all of them share one notification id, so one
        // notification is shown and replaced.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveCache(String filename)
    {
        startSaving(filename, currentMap);
    }

    private void startSaving(String filename, AudioCacheMap map)
    {
        // Rejects an empty name, a null map, and a second save of the name already being saved.
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFileName))
            return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // Registering before the saver starts means getCache(filename) returns this map while the
        // save runs.
        registerCache(filename, map);
        saveIntent.putExtra("com.MiviVan.extra.FILENAME", filename);
        savingFileName = filename;
        // Recorded so that a later SAVED sets lastSaveTime to when the save began, not when it
        // ended.
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service, which from API 26 obliges the started service to call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    final void broadcastLoaded(@NonNull String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.MiviVan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiviVan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void mergeAndDelete(String filename)
    {
        // filename must be non-null; the current cache, names flagged not found, and empty names
        // are skipped, and the result is handled in the MERGE_AND_DELETE branch of
        // AudioCacheLoaderReceiver.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.MiviVan.extra.FILENAME", filename);
            intent.putExtra("com.MiviVan.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final void selectFile(String filename)
    {
        // Three cases: the same name does nothing; with no name selected yet, the current items
        // are merged into the chosen cache; otherwise the current cache is saved first and the
        // switch does not merge.
        if (filename.length() > 0)
        {
            if (currentMap != null)
            {
                if (filename.equals(currentName))
                    return;
                if (currentName == null || currentName.length() <= 0)
                {
                    // Example: items added before any cache is chosen, then selectFile("a"), are
                    // merged into a's map, so they are not lost.
                    switchCache(filename, true);
                    return;
                }
                saveCurrent();
            }

            // Also reached when currentMap is null, in which case nothing is saved first.
            switchCache(filename, false);
        }
    }

    public final void setItemValue(String key, int value)
    {
        // This and the following item accessors act on the current map only and become no-ops or
        // neutral results after onDestroy.
        if (currentMap != null)
            currentMap.setValue(key, value);
    }

    public final void updateItem(String key, int value, CacheItem.CacheState status)
    {
        if (currentMap != null)
            currentMap.update(key, value, status);
    }

    public final void setItemStatus(String key, CacheItem.CacheState status)
    {
        if (currentMap != null)
            currentMap.setStatus(key, status);
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if (currentMap != null)
            currentMap.setFlag(key, flag);
    }

    @NonNull
    public final CacheItem getItem(String key)
    {
        // Never returns null; CacheItem.empty() stands in when there is no map.
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key)
    {
        return currentMap != null && currentMap.contains(key);
    }

    public final boolean hasCachedFile(String key)
    {
        return currentMap != null && currentMap.hasFile(key);
    }

    public final String getFilePath(String key)
    {
        // An empty string rather than null when there is no map.
        return currentMap != null ? currentMap.getFilePath(key) : "";
    }

    public final String getTempPath(String key)
    {
        return currentMap != null ? currentMap.getTempPath(key) : "";
    }

    public final String getCachePath()
    {
        return currentMap != null ? currentMap.getPath() : "";
    }

    /**
     * Download file.
     *
     * @param fromUri  Source URL.
     * @param overwrite Overwrite if file exists.
     * @param autoplay  Start playback when download complete.
     * @param intent    Intent to start.
     * @return Result code.
     */
    public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent)
    {
        // A key already pending returns true without starting a second download.
        if (isPendingDownload(fromUri))
            return true;

        // Checked after the pending test, so a null or empty key reaches this return and gives
        // false.
        if (currentMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // Unless overwrite is set, a file that exists on disk ends the call here: the status
        // becomes READY, ALREADY_IN_CACHE is broadcast and true is returned; if the map records a
        // file that is gone, the download goes ahead.
        if (!overwrite && currentMap.hasFile(fromUri))
        {
            String path = currentMap.getFilePath(fromUri);
            if (new File(path).exists())
            {
                currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }

        // When CachePreferences does not allow it, false is returned and the item's status is left
        // as it was.
        if (!CachePreferences.isAllowed())
            return false;

        // QUEUED is set before the downloader starts so cancelDownload can already cancel the
        // item.
        currentMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        File cache = new File(currentMap.getPath());
        // The result of mkdirs is not checked; it returns false when the directory already exists.
        cache.mkdirs();

        // The temp path is stored on the item, while the downloader is given the final file path
        // in TO_PATH.
        String tempPath = currentMap.createTempPath(fromUri);
        currentMap.setTempPath(fromUri, tempPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.MiviVan.extra.TO_PATH", currentMap.getFilePath(fromUri));
        downloadIntent.putExtra("com.MiviVan.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache current now; if the user switches cache before it ends,
        // the DOWNLOADED handler sees a different name and hands the result to AudioCacheUpdater.
        downloadIntent.putExtra("com.MiviVan.extra.AUDIO_CACHE_FILENAME", currentName);
        downloadIntent.putExtra("com.MiviVan.extra.TIMESTAMP", System.currentTimeMillis());
        if (intent != null)
            downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", intent);

        downloadIntent.putExtra("com.MiviVan.extra.OVERWRITE", overwrite);

        // text/html responses are listed as unacceptable MIME types.
        ArrayList<String> unacceptableMimes = new ArrayList<>();
        unacceptableMimes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.MiviVan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

        // The counter is raised before the downloader starts; the matching decrement comes from
        // whichever handler receives the final result.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(downloadIntent);
        markDownloading(fromUri);

        return true;
    }

    /**
     * Cancel file download.
     *
     * @param fromUri Source URL.
     */
    public final void cancelDownload(String fromUri)
    {
        if (currentMap == null || fromUri == null || fromUri.length() <= 0)
            return;

        CacheItem.CacheState status = currentMap.getStatus(fromUri);
        // Only QUEUED or DOWNLOADING items get a cancel request; the outcome arrives later as a
        // downloader CANCELLED broadcast, which sets the status and releases the download.
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
        {
            Intent cancelIntent = new Intent("com.MiviVan.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.MiviVan.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.MiviVan.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.MiviVan.extra.AUDIO_CACHE_FILENAME", currentName);
            startService(cancelIntent);
        }
    }

    /**
     * Queue audiocache item for download.
     *
     * @param fromUri Source URL.
     * @return Result code.
     */
    public final boolean requestDownload(String fromUri)
    {
        // A plain request: an existing file is kept, and nothing is played or sent when the
        // download completes.
        return downloadAudio(fromUri, false, false, null);
    }

    /**
     * Delete file from cache.
     *
     * @param fromUri Source URL.
     * @return Result code.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        // False when there is no map, the key is empty, deletion is not allowed, or the map
        // records no file for the key.
        if (currentMap == null || fromUri == null || fromUri.length() <= 0 ||
                !CachePreferences.isAllowed() || !currentMap.hasFile(fromUri))
            return false;

        final String path = currentMap.getFilePath(fromUri);
        // A recorded file with an empty path counts as done without any change.
        if (path == null || path.length() <= 0)
            return true;

        final File fileToDelete = new File(path);
        // A file that is already missing is only unmarked in the map, with no DELETED broadcast.
        if (!fileToDelete.exists())
        {
            currentMap.setFlag(fromUri, false);
            currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
            return true;
        }

        // The deletion is started by execute and reported later through the callback, so true here
        // means it started, not that it succeeded.
        new FileDeleter(new FileDeleter.DeleteCallback()
        {
            @Override
            public void onFinished(boolean success)
            {
                // On success the item is unmarked and reset to READY before DELETED is broadcast;
                // a failure broadcasts an ERROR carrying the path in its message.
                if (success)
                {
                    currentMap.setFlag(fromUri, false);
                    currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fromUri, path);
                }
                else
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }).execute(path);

        return true;
    }

    private void broadcastAlreadyInCache(@NonNull String fromUri, @NonNull String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.MiviVan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiviVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.MiviVan.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(@NonNull String fromUri, @NonNull String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.MiviVan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiviVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.MiviVan.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(@NonNull String fromUri, @NonNull String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.MiviVan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiviVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.MiviVan.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(@NonNull String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.MiviVan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiviVan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when a load or save fails.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.MiviVan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiviVan.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastError, but the failing key or file and a readable message are included.
     */
    final void broadcastErrorMessage(@NonNull String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.MiviVan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiviVan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.MiviVan.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles loader results; a result counts only when it is a merge request or matches the
     * current name or the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.MiviVan.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.MiviVan.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // Merge result for another cache: its registered map absorbs the current
                    // items, becomes the current map under the current name, and the other file is
                    // deleted and forgotten.
                    if (intent.getBooleanExtra("com.MiviVan.extra.MERGE_AND_DELETE", false))
                    {
                        boolean success = false;
                        // Example: current "a", then mergeAndDelete("b") leads here with "b"; b's
                        // map takes in a's items, is registered as "a", b's file is deleted, and
                        // "b" is flagged not found and unregistered.
                        if (!filename.equals(currentName))
                        {
                            AudioCacheMap map = AudioCacheService.getCache(filename);
                            if (map != null)
                            {
                                map.deleteListener = deleteListener;
                                map.statusCallback = statusCallback;
                                if (map != currentMap && currentMap != null)
                                    map.mergeFrom(currentMap);
                                currentMap = map;
                                // The merged map now stands for the current name, so the next save
                                // writes it under that name.
                                registerCache(currentName, currentMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File fileToDelete = getFileStreamPath(filename);
                                final String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists())
                                {
                                    new FileDeleter(new FileDeleter.DeleteCallback()
                                    {
                                        @Override
                                        public void onFinished(boolean success)
                                        {
                                            // result of deleting the merged cache file is ignored
                                        }
                                    }).execute(path);
                                }
                                // Flagging the name makes later mergeAndDelete calls for it return
                                // early.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                success = true;
                            }
                        }

                        if (success)
                        {
                            // Marking the cache changed ensures the merged result is written by
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A normal load is applied only while its name is still current;
                        // switchCache then finds the registered map and merges the current items
                        // when that map is a different one.
                        if (filename.equals(currentName))
                        {
                            switchCache(filename, true);

                            if (filename.equals(queuedName))
                                queuedName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            
                            loadingFileName = "";
                        }
                        else if (filename.equals(loadingFileName))
                            loadingFileName = "";
                    }
                }
            }
            else if ("com.MiviVan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.MiviVan.extra.FILENAME");
                // Cancellation is reported only for the load actually in flight.
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.MiviVan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.MiviVan.extra.FILENAME");
                // A missing file during a merge is flagged so it is not tried again; for a normal
                // load it becomes a generic error.
                if (intent.getBooleanExtra("com.MiviVan.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.MiviVan.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.MiviVan.extra.FILENAME");
                // Errors during a merge are dropped silently; only the in-flight normal load
                // reports ERROR.
                if (!intent.getBooleanExtra("com.MiviVan.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the save in flight; each outcome clears the marker and then starts
     * any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.MiviVan.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.MiviVan.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // Example: save started at 1000, change at 1500, SAVED at 2000; lastSaveTime
                    // becomes 1000, so the cache stays dirty and is saved again later.
                    lastSaveTime = saveStartTime;
    
                    Intent saverIntent = new Intent();
                    saverIntent.setAction("com.MiviVan.AudioCache.broadcast.SAVED");
                    saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saverIntent.putExtra("com.MiviVan.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saverIntent);
    
                    savingFileName = "";
    
                    if (queuedName != null && queuedName.length() > 0)
                    {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if ("com.MiviVan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // Cancelled and failed saves leave lastSaveTime alone, so the cache stays dirty
                // and a later saveIfChanged retries.
                String filename = intent.getStringExtra("com.MiviVan.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    
                    savingFileName = "";
    
                    if (queuedName != null && queuedName.length() > 0)
                    {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if ("com.MiviVan.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.MiviVan.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    
                    savingFileName = "";
    
                    if (queuedName != null && queuedName.length() > 0)
                    {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A result is applied to the current map when its tag names the current cache or when
            // the current map already holds the key.
            String cacheName = intent.getStringExtra("com.MiviVan.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCacheFile = cacheName != null && cacheName.equals(currentName);

            if ("com.MiviVan.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MiviVan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFile || currentMap.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.MiviVan.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Re-adding a key that downloadAudio already added has no effect.
                    markDownloading(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.MiviVan.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.MiviVan.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.MiviVan.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.MiviVan.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MiviVan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentCacheFile || currentMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.MiviVan.extra.TO_PATH");

                        // The item is marked as having a file before its status is set, so
                        // listeners reacting to DOWNLOADED see the flag.
                        currentMap.setFlag(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.MiviVan.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiviVan.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    // A PendingIntent cancelled by its creator throws
                                    // CanceledException, which is dropped here.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Read before the key is removed below, because the removal would make it
                        // false.
                        boolean isPendingDownload = isPendingDownload(fromUri);
                        boolean hasForegroundActivity = isCurrentCacheFile || isPendingDownload;

                        if (downloadingItems != null)
                        {
                            downloadingItems.remove(fromUri);
                            if (downloadingItems.isEmpty())
                                downloadingItems = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // The counter is decremented only when the result belongs to the current
                        // cache or was pending, mirroring the increment made when the download
                        // started.
                        if (hasForegroundActivity)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    else if (isPendingDownload(fromUri))
                        releasePendingDownload(fromUri);

                    // For a download tagged with another cache, its extras, plus the cache name,
                    // key and path, go to AudioCacheUpdater so it can be recorded there; this also
                    // runs when the current map holds the key and was updated above.
                    if (!isCurrentCacheFile)
                    {
                        String toPath = intent.getStringExtra("com.MiviVan.extra.TO_PATH");

                        // the file belongs to another cache, let the updater record it there
                        if (cacheName != null && !cacheName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.MiviVan.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.MiviVan.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updateIntent.putExtra("com.MiviVan.extra.KEY", fromUri);
                            updateIntent.putExtra("com.MiviVan.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                // DOWNLOADED is fully handled here; returning skips the later action checks.
                return;
            }

            if ("com.MiviVan.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MiviVan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFile || currentMap.contains(fromUri)))
                {
                    // Both extras default to 0 when missing.
                    long progress = intent.getLongExtra("com.MiviVan.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.MiviVan.extra.TOTAL_BYTES", 0);

                    // Shows only the file name. Example: "/data/cache/abc.mp3" gives "abc.mp3"; a
                    // path with no '/' or '\\' is used whole, and a null path gives "".
                    String name = "";
                    String path = intent.getStringExtra("com.MiviVan.extra.TO_PATH");
                    if (path != null)
                    {
                        name = path;
                        int o = name.lastIndexOf('/');
                        if (o < 0)
                            o = name.lastIndexOf('\\');
                        if (o >= 0)
                            name = name.substring(o + 1);
                    }

                    Notification notification = getNotificationBuilder().setContentText(name)
                            .setProgress((int) total, (int) progress, false).build();
                    // Reusing the startForeground id updates the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                    return;
                }
            }

            if ("com.MiviVan.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MiviVan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFile || currentMap.contains(fromUri)))
                {
                    // The status becomes CANCELLED, and a download counted for the current cache
                    // or still pending is released.
                    currentMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrentCacheFile || isPendingDownload(fromUri))
                        releasePendingDownload(fromUri);
                }
                else if (isPendingDownload(fromUri))
                    releasePendingDownload(fromUri);
                return;
            }

            if ("com.MiviVan.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MiviVan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFile || currentMap.contains(fromUri)))
                {
                    currentMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    // A downloader message, when present, is passed on with the item key;
                    // otherwise a generic ERROR is sent.
                    String errorMessage = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.MiviVan.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.MiviVan.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.MiviVan.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    if (isCurrentCacheFile || isPendingDownload(fromUri))
                        releasePendingDownload(fromUri);
                }
                else if (isPendingDownload(fromUri))
                    releasePendingDownload(fromUri);
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache, releasing any
     * pending entry and its count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.MiviVan.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MiviVan.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.MiviVan.extra.PATH");

                    // Autoplay is honoured here because the DOWNLOADED handler did not play items
                    // that belonged to another cache.
                    if (intent.getBooleanExtra("com.MiviVan.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiviVan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // A pending key is released inline, and DOWNLOADED is broadcast before the
                    // counter check so listeners hear of it first; otherwise only the broadcast is
                    // sent.
                    if (isPendingDownload(fromUri))
                    {
                        if (downloadingItems != null)
                        {
                            downloadingItems.remove(fromUri);
                            if (downloadingItems.isEmpty())
                                downloadingItems = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(fromUri, toPath);
                }
                return;
            }

            if ("com.MiviVan.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MiviVan.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // A cancelled update releases the key only when it is still pending.
                    if (isPendingDownload(fromUri))
                        releasePendingDownload(fromUri);
                }
                return;
            }

            if ("com.MiviVan.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MiviVan.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // A failed update releases the pending key without any error broadcast.
                    if (isPendingDownload(fromUri))
                        releasePendingDownload(fromUri);
                }
            }
        }
    }
}
