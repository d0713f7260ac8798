/*
 * Keeps least-recently-used bookkeeping for downloaded tracks and defines how it is saved. Every
 * write goes through obtain, which creates a missing entry and trims the eldest entries while
 * holding the lock. deleteFiles then removes the pinned files of dropped entries through
 * FileDeleter after the lock is released and reports each one to deleteListener. update also
 * reports the new state through statusCallback. Reads hand out plain values or a new CacheItem
 * rather than the stored object. toJson and fromJson keep access order, so a reloaded map evicts
 * in the same order it did before it was saved.
 */
package com.MiviVan;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI. Screens reach it from their
 * CacheSyncTask threads and the worker services from theirs, so every access holds the map's
 * lock; the listeners are called after it is released. It keeps at most size entries: adding one
 * more drops the least recently used, and deletes its file if it had one.
 */
public class AudioCacheMap
{
    public interface FileDeleteListener
    {
        void onFileDeleted(String filename, String path, boolean success);
    }

    /**
     * trim always keeps at least one entry, so a write to this shared size-0 map still leaves that
     * key in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile so a thread that fires a callback without the lock sees the
     * latest value. Each is copied into a local before its null check.
     */
    public volatile CacheLoadTask.StatusListener statusCallback;
    public volatile FileDeleteListener deleteListener;

    private final int size;
    // Access order, so the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    // Where a running download writes before its file is complete. Not saved with the items.
    private final Map<String, String> tempPaths = new HashMap<>();

    public AudioCacheMap(int size, FileDeleteListener deleteListener)
    {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Directory of the downloaded files. It is the app's own directory on external storage, which
     * needs no Context to find; CachePreferences follows its state.
     */
    public String getPath()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.MiviVan/files/audio").getPath();
    }

    /**
     * The name is the key with every character unsafe in a file name replaced, so a name passes
     * through unchanged and getFilePath accepts either a key or an item's fileName.
     */
    private static String fileNameOf(String key)
    {
        return key.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public String getFilePath(String key)
    {
        return new File(getPath(), fileNameOf(key)).getPath();
    }

    /**
     * The downloaded copy of a track in the shared cache the screens select, or null when there
     * is none. AudioService and SetRingtoneService read it in place of the network.
     */
    static File sharedCopy(String key)
    {
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        // Only a pinned entry whose file is actually on disk yields a File. Every other case
        // returns null, and the caller plays from the network instead.
        File file = map != null && map.hasFile(key) ? new File(map.getFilePath(key)) : null;
        return file != null && file.exists() ? file : null;
    }

    public String createTempPath(String key)
    {
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String path)
    {
        tempPaths.put(key, path);
    }

    public synchronized String getTempPath(String key)
    {
        String path = tempPaths.get(key);
        // An empty string is returned, never null, both when no temp path was set and when trim
        // has dropped the entry together with its temp path.
        return path != null ? path : "";
    }

    public synchronized boolean contains(String key)
    {
        // containsKey does not count as an access, so unlike getItem, getStatus and hasFile it
        // leaves the eviction order unchanged.
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key)
    {
        // In an access-ordered map, get moves the entry to the most recently used end even when it
        // is only being read.
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * True while the entry is marked as having its file in the cache.
     */
    public synchronized boolean hasFile(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public void setValue(String key, int value)
    {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this)
        {
            // Afterwards the key is always present: either it already existed, or it was just put
            // last and trim keeps the newest entry.
            dropped = obtain(key);
            items.get(key).value = value;
        }
        // Files are deleted only after the lock is released, so FileDeleter and deleteListener
        // never run while this map's lock is held.
        deleteFiles(dropped);
    }

    public void setFlag(String key, boolean flag)
    {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this)
        {
            dropped = obtain(key);
            // The flag alone changes here and state is left as it was. AudioCacheUpdater calls
            // setStatus right after this call.
            items.get(key).pinned = flag;
        }
        deleteFiles(dropped);
    }

    public void setStatus(String key, CacheItem.CacheState status)
    {
        update(key, null, status);
    }

    public void update(String key, int value, CacheItem.CacheState status)
    {
        // The value is boxed so the private overload can tell "no value" (null, passed by
        // setStatus) apart from a real 0.
        update(key, Integer.valueOf(value), status);
    }

    private void update(String key, Integer value, CacheItem.CacheState status)
    {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this)
        {
            dropped = obtain(key);
            CacheItem item = items.get(key);
            if (value != null)
                item.value = value;
            item.state = status;
        }
        deleteFiles(dropped);

        // The listener fires on every update, even when the state is unchanged. It runs on the
        // calling thread after the lock is released.
        CacheLoadTask.StatusListener listener = statusCallback;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * Takes in copies of the other map's entries; where both hold a key, the other map's entry
     * wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> otherItems = new LinkedHashMap<>();
        Map<String, String> otherTempPaths;
        // Copies are taken under the other map's lock and merged under this map's lock, and the
        // two locks are never held together.
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                otherItems.put(entry.getKey(), new CacheItem(entry.getValue()));
            otherTempPaths = new HashMap<>(other.tempPaths);
        }

        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this)
        {
            // For a key both maps hold, putAll replaces the entry and, because the map is
            // access-ordered, moves it to the most recently used end. The merged entries therefore
            // keep the other map's order and are the last to be trimmed.
            items.putAll(otherItems);
            tempPaths.putAll(otherTempPaths);
            // If the merged total exceeds size, the eldest entries are dropped, and these can
            // include merged ones.
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /**
     * Makes sure the key has an entry. Returns the entries dropped to stay within size, whose
     * files the caller deletes once the lock is released. Called with the lock held.
     */
    private List<Map.Entry<String, CacheItem>> obtain(String key)
    {
        if (items.containsKey(key))
            return new ArrayList<>();

        CacheItem item = new CacheItem();
        item.fileName = fileNameOf(key);
        items.put(key, item);
        return trim();
    }

    /**
     * The newest entry always stays, so a key just obtained keeps its entry even with size 0.
     */
    private List<Map.Entry<String, CacheItem>> trim()
    {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        // For example, size 3 with 5 entries drops the two eldest, and size 0 still keeps one
        // entry.
        while (items.size() > Math.max(size, 1))
        {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            // The key and item are copied into a SimpleEntry so the dropped list does not hold the
            // map's own entry objects once they are removed.
            dropped.add(new AbstractMap.SimpleEntry<>(eldest));
            items.remove(eldest.getKey());
            tempPaths.remove(eldest.getKey());
        }
        return dropped;
    }

    private void deleteFiles(List<Map.Entry<String, CacheItem>> dropped)
    {
        for (Map.Entry<String, CacheItem> entry : dropped)
        {
            // Only a pinned entry has a file on disk. The path is rebuilt from the stored
            // fileName, which fileNameOf leaves unchanged.
            if (!entry.getValue().pinned)
                continue;
            final String key = entry.getKey();
            final String path = getFilePath(entry.getValue().fileName);
            new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public void onFinished(boolean success)
                {
                    FileDeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onFileDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * The cache file format, shared by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater:
     * {"items": [{"key", "state", "fileName", "pinned", "value"}, ...]}, least recently used
     * first.
     */
    public synchronized String toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        // Iterating entrySet does not count as access, so writing the file leaves the eviction
        // order unchanged.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("state", item.state.name());
            object.put("fileName", item.fileName);
            object.put("pinned", item.pinned);
            object.put("value", item.value);
            array.put(object);
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * An unknown state name throws IllegalArgumentException, like a malformed file throws
     * JSONException.
     */
    public static AudioCacheMap fromJson(String json, int size) throws JSONException
    {
        AudioCacheMap map = new AudioCacheMap(size, null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        // Entries are put in file order, so the first one in the file becomes the least recently
        // used again. If a key appears twice, the later object replaces the earlier one and moves
        // it to the end.
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.fileName = object.getString("fileName");
            item.pinned = object.getBoolean("pinned");
            item.value = object.getInt("value");
            map.items.put(object.getString("key"), item);
        }
        // If the file holds more entries than size, for example because the default size is now
        // smaller, the eldest are dropped so the map starts within its limit.
        map.trim();
        return map;
    }
}
