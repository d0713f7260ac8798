/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, stop, previous, next,
 * shuffle and repeat controls, and a per-track context menu for track info, sharing, setting a
 * ringtone, notification or alarm sound, and cache actions. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves, cancels the cache
 * task, unbinds and unregisters them. The playlist is either built at once from four resource
 * arrays or loaded and expanded by Audio391186_PlaylistManager. The manager's broadcasts install
 * the result here and hand it to the audio service. Shuffle and repeat modes are stored in a
 * shared preferences file and read from there first. AudioServiceReceiver drives the seek bar,
 * time labels, title and time blinking from the service's broadcasts.
 */
package com.MiviVan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both the item-click and the
 * context-menu listener of PlaylistAdapter; refreshList passes this activity to the adapter
 * constructor for all three roles.
 */
public class Audio391186 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    // View.OnClickListener

    @Override
    public void onClick(View v) {
        if (v == null) return;
        Intent intent = null;
        boolean reportToAnalytics = false;
        // Branches on the view id. Play, pause and stop return early while the service is unbound,
        // because building their intents needs the service's action strings and its class.
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) return;
            // The playlist goes to the service before the play intent, so the TRACK_INDEX extra
            // refers to this activity's list. startPosition 0 starts the track from its beginning.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // With no playlist this plays index 0. Otherwise it plays the playlist's current
            // index, which prev and next may have moved while nothing was playing.
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }
            intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.MiviVan.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            startService(intent);
            reportToAnalytics = true;
        } else if (id == R.id.pause) {
            if (audioService == null) return;
            intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) return;
            intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // When the service is on this playlist, prev goes to the service. Otherwise only the
            // local current index moves and the list redraws, and no playback starts.
            // isCurrentPlaylistPlaying is false whenever audioService is null, so the service
            // calls in this branch have a bound service.
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Mirrors the prev branch. When nothing of this playlist is playing, advance with
            // MANUAL moves the local index only.
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the resolved mode (the saved
            // preference first). setShuffleMode applies the new mode to both playlists, saves it
            // and shows the toast text.
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Steps through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step is pushed to the
            // service and playlist, saved and announced by setRepeatMode.
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
        // Only the play branch sets this flag.
        if (reportToAnalytics) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Runs off the UI thread and brings the cache service's per-URL records in line with the
     * playlist and with what the audio service is doing. It returns true when it changed any
     * record, so onPostExecute knows to redraw the list. doInBackground dereferences owner at
     * once, so owner has to be assigned before execute().
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist, cacheService, audioService and recyclerView the task reads
         * and updates.
         */
        Audio391186 owner;

        // Executes in a non UI thread, immediately after execute() is invoked
        @Override
        protected Boolean doInBackground(Void... ignored) {
            boolean updateUi = false;
            if (owner.playlist == null || owner.cacheService == null) {
                // we either have no playlist, or we could not connect to the AudioCacheService
                // just return false to indicate that we did not make any relevant change
                // and there is no need to update the ui
                return false;
            }
            // Read once per run, so every item in the loop below is judged by the same two
            // settings.
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

            if (owner.audioService != null) {
                // is the audio service using this playlist at all?
                boolean audioServiceUsingMyPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                AudioItem audioSvcItem = null;
                // if the audio service is playing my playlist, get a reference to the current item
                if (audioServiceUsingMyPlaylist) {
                    // The service's current item is compared with each playlist item by isSameAs
                    // to find the row that is actually being played.
                    audioSvcItem = owner.audioService.getCurrentItem();
                } else {
                    audioSvcItem = AudioItem.empty();
                }

                int len = owner.playlist.size();
                // isCancelled is tested on every pass, so cancel(true) from onStop stops the scan
                // before the next item.
                for (int i = 0; i < len && !this.isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) continue;
                    String url = item.uri;
                    boolean isCurrentPlaying = item.isSameAs(audioSvcItem);
                    // Only URLs that already have a cache record are reconciled here. Items
                    // without one go straight to the playback-state update further down.
                    if (owner.cacheService.containsItem(url)) {
                        CacheItem cacheItem = owner.cacheService.getItem(url);
                        // A pinned record keeps its flag only while caching is enabled and its
                        // file exists on disk. Example: cache disabled gives allowCachedFiles
                        // false, so setItemFlag(url, false) runs even though the file is present.
                        if (cacheItem.pinned) {
                            boolean allowCachedFiles = cacheEnabled;
                            if (allowCachedFiles) {
                                boolean fileExists = false;
                                if (owner.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    File cacheFolder = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                    fileExists = cacheFolder.exists();
                                }
                                allowCachedFiles = fileExists;
                            }
                            if (!allowCachedFiles) {
                                owner.cacheService.setItemFlag(url, false);
                                updateUi = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // set the flag if there is a cached copy
                            boolean fileExists = false;
                            // A DOWNLOADED record whose file exists while caching is on gets its
                            // flag set. A missing file or a disabled cache sets its state to NONE
                            // instead. Either way the row needs a redraw.
                            if (owner.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0) {
                                File cacheFolder = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                fileExists = cacheFolder.exists();
                            }
                            if (cacheEnabled && fileExists) {
                                owner.cacheService.setItemFlag(url, true);
                            } else {
                                // just change state to none
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            updateUi = true;
                        }
                        CacheItem.CacheState cacheItemState = cacheItem.state;
                        // A QUEUED record is passed to requestDownload only when auto-download is
                        // on and the item is downloadable and not a live stream.
                        if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable()
                                    && !item.type.isLive()) {
                                owner.cacheService.requestDownload(item.uri);
                            }
                        } else if (cacheItemState == CacheItem.CacheState.PLAYING
                                || cacheItemState == CacheItem.CacheState.STREAMING) {
                            // A record still marked PLAYING or STREAMING whose item is not the
                            // service's current item of this playlist is set to STOPPED, so only
                            // one row shows as active.
                            if (!audioServiceUsingMyPlaylist || !isCurrentPlaying) {
                                // change to STOPPED
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                updateUi = true;
                            }
                        }
                    }
                    // The service's current item mirrors the service here: STREAMING or PLAYING
                    // while it plays, PAUSED while it is paused. Other service states leave the
                    // record alone. This step runs even when the URL had no cache record.
                    if (audioServiceUsingMyPlaylist) {
                        // this item might be playing, streaming, or paused
                        if (isCurrentPlaying) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updateUi = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updateUi = true;
                            }
                        }
                    }
                }
            } else {
                // we have a playlist, but the audio service is not running
                // update the flag if needed and reset the state of any item to NONE
                int len = owner.playlist.size();
                // Without a bound audio service only the pinned flag and the DOWNLOADED state are
                // reconciled. Records in any other state are skipped, and updateUi is set only
                // when a change was actually made.
                for (int i = 0; i < len && !this.isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) continue;
                    String url = item.uri;
                    if (owner.cacheService.containsItem(url)) {
                        CacheItem cacheItem = owner.cacheService.getItem(url);
                        if (cacheItem.pinned) {
                            boolean allowCachedFiles = cacheEnabled;
                            if (allowCachedFiles) {
                                boolean fileExists = false;
                                if (owner.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    File cacheFolder = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                    fileExists = cacheFolder.exists();
                                }
                                allowCachedFiles = fileExists;
                            }
                            // A pinned item whose cached file is still usable needs no change, so
                            // continue also skips the updateUi assignment below.
                            if (allowCachedFiles) {
                                continue;
                            }
                            owner.cacheService.setItemFlag(url, false);
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = false;
                            if (owner.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0) {
                                File cacheFolder = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                fileExists = cacheFolder.exists();
                            }
                            if (cacheEnabled && fileExists) {
                                owner.cacheService.setItemFlag(url, true);
                            } else {
                                // just change state to none
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        updateUi = true;
                    }
                }
            }
            // True when at least one record was changed during this run.
            return updateUi;
        }

        // Executes in the UI thread, after doInBackground()
        @Override
        protected void onPostExecute(Boolean updateUi) {
            if (this.isCancelled()) return;
            // if we made any change, then we need to update the ui
            if (updateUi && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Executes in the UI thread, after cancel(true) is invoked and doInBackground() exits
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's broadcasts for load, failed load, expand, save and error. It
     * is registered in onStart and unregistered in onStop, so it only acts while the activity is
     * started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiviVan.Audio391186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is reassigned, so it compares the service's playlist
                // with the previous one. The service follows the new list only if it has no
                // playlist or is already on this activity's list.
                boolean playPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap so the user's resolved choice, preferences
                // first, replaces whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // The manager hands over the loaded playlist through a static slot. When that slot
                // is null nothing changes, and the UI refresh below is skipped.
                Playlist nextPlaylist = Audio391186_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist == null) {
                    return;
                }
                playlist = nextPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // Runs after playlist points at the new list, so inside pendingPlaylistSwap the
                // matches(playlist) test compares the service's list with the new one.
                pendingPlaylistSwap(playlist);

                // update the ui
                refreshList();
                updateShuffleIcon(resolveShuffleMode());
                updateRepeatIcon(resolveRepeatMode());
                // Writes the list, now carrying the resolved modes, back through the manager to
                // PLAYLIST_FILENAME.
                savePlaylist();
                if (playPlaylist) {
                    // keep the audio service on the loaded playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
                refreshPlaybackUi();
                // If the service is paused on this playlist, the current-time label starts
                // blinking again after the refresh.
                if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.MiviVan.Audio391186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the resource arrays. The PLAYLIST_EXPANDED
                // broadcast then installs the result.
                expandPlaylist();
            } else if ("com.MiviVan.Audio391186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, with two differences: a null result still
                // hides the refresh progress, and no save is started here, because the expand
                // intent already asks the manager to save.
                boolean playPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist nextPlaylist = Audio391186_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    pendingPlaylistSwap(playlist);

                    // update the ui
                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (playPlaylist) {
                        // keep the audio service on the expanded playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.MiviVan.Audio391186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.MiviVan.Audio391186.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus constant name, and valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING has an effect:
                // it hides the refresh progress.
                String status = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the controls. Every action is ignored unless the
     * service's playlist is this activity's, so playback started from another list does not change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is null or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(serviceState);
                switch (playbackState) {
                    // Preparing shows the pause button before audio starts, resets the bar and
                    // time to zero, stops any blinking and shows the service's track title.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here; otherwise
                        // the reset would not reach the view.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it shows something other than the
                        // no_track text, which refreshPlaybackUi writes when nothing of this list
                        // is playing.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reads duration and position from the service and
                        // schedules progressRunnable, so the bar starts advancing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // start the blinking animation on the current time TextView
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so their display follows the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra uses the same unit as the seek bar's max, which refreshPlaybackUi
                    // takes from audioService.getDuration, and TimeFormatter.format turns it into
                    // the label.
                    int position = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and the label shows
                // something other than no_track, the label is cleared instead of taking the new
                // text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.MiviVan.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do when the track changes
            } else if ("com.MiviVan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A service error replaces the title with its message, and statusText keeps it
                    // for the next state change.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do when the ringtone is set
            } else if ("com.MiviVan.SetRingtoneService.ERROR".equals(action)) {
                // errors are not shown
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
     * three are empty, and adds the item's uri after a space when hasUrl is true. With no title
     * the label is just the uri. The result is wrapped in listening_to. Example: title "Song", no
     * artist, album "LP", year "1999" gives "Song (LP, 1999)", then a space and the uri.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                label = title;
                if (showArtist || showAlbum || showYear) {
                    label = label + " (";
                    // The first non-empty part of artist, album and year opens the list; each
                    // later part is preceded by ", ".
                    if (showArtist) {
                        label = label + artist;
                        if (showAlbum) {
                            label = label + ", " + album;
                        }
                        if (showYear) {
                            label = label + ", " + year;
                        }
                    } else if (showAlbum) {
                        label = label + album;
                        if (showYear) {
                            label = label + ", " + year;
                        }
                    } else if (showYear) {
                        label = label + year;
                    }
                    label = label + ")";
                }
                if (item.hasUrl()) {
                    // The label already starts with a non-empty title here, so the separator space
                    // is always added before the uri.
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }
        // A null item, or one without title and uri, still passes through listening_to with an
        // empty label.
        label = getString(R.string.listening_to, label);
        return label;
    }

    /**
     * The stream URL whose last metadata fetch failed with code -3 or -1. isNewUrl compares
     * against it, so the track-info flow skips fetching again for that URL. It is kept across
     * recreation through onSaveInstanceState.
     */
    volatile String lastBadUrl;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds entries with one of these as group and
     * the track position as item id, and onContextItemSelected switches on the group. Values 1 to
     * 3 also serve as permission request codes in saveWithPermission.
     */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    private static final int SHARE = 4;
    private static final int SHOW_TRACK_INFO = 6;
    private static final int PLAY_CACHED_FILE = 11;
    private static final int STREAM_ONLINE = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int REMOVE_FROM_CACHE = 19;
    private static final int PLAY_TRACK = 14;
    private static final int RESUME_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int REPLAY_TRACK = 18;

    /**
     * Matched in onRequestPermissionsResult. saveWithPermission passes the SET_AS_* type as the
     * request code, so ringtone 1, notification 2 and alarm 3 line up with these values.
     */
    private static final int REQUEST_DOWNLOAD_LOCATION_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_DOWNLOAD_LOCATION_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_DOWNLOAD_LOCATION_PERMISSION_FOR_ALARM = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_SETTINGS_MODIFY_ACCESS = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are a separate id space
     * from the menu groups, although TRACK_INFO has the same value as SET_AS_NOTIFICATION.
     */
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * Stays -1 until onCreate fills it from ThemeHelper.getThemeColor. Both share handlers use it
     * with ThemeHelper.getDisplayName as fallback text.
     */
    int stationId = -1;
    /**
     * Keep a ringtone, notification or alarm request alive across the permission dialogs and the
     * settings screen; -1 means nothing is pending. They are reset after the action runs or when
     * the user declines or cancels.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The last text passed to setTrackTitle. Comparisons with no_track decide whether the title
     * may be overwritten, and the value is saved in instance state.
     */
    private String statusText;

    /**
     * Views are looked up lazily with findViewById; onStop and playTrack set some of them to null
     * so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Keys in the getAudioPrefs file that store the ShuffleMode and RepeatMode constant names.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Key in the activity's own getPreferences file for the first fully visible row, written by
     * saveListState and read by restoreListScroll.
     */
    private final static String LIST_INDEX = "listIndex";

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Reused by showToast, so quick mode changes replace the visible text instead of queuing more
     * toasts.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBinding marks a bind in progress so onStart does not bind twice. onStop unbinds both
     * connections when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask cacheListener;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the menu should keep its refresh item. It is set for expandable playlists and
     * saved in instance state.
     */
    private boolean refreshNeeded;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * True when the resource arrays have to be expanded by the playlist manager; the playlist then
     * arrives by broadcast instead of being built in onCreate. onStop and onRestart act on it, and
     * it is saved in instance state.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The menu item whose action view is expanded to show refresh progress. progressPending
     * records a request made before the menu existed, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * The four resource arrays describe the tracks. They are passed to the builder in onCreate and
     * to the manager in expandPlaylist.
     */
    static final int PLAYLIST_RES_ID = R.array.Audio391186_track_files;
    private static final int TITLES_RES_ID = R.array.Audio391186_track_titles;
    private static final int DESCRIPTIONS_RES_ID = R.array.Audio391186_track_descriptions;
    private static final int TYPES_RES_ID = R.array.Audio391186_track_types;
    private static final String PLAYLIST_FILENAME = "Audio391186_playlist.json";
    /**
     * Key set on every builder so playlists built here can be told apart by the code that compares
     * them.
     */
    private static final String PLAYLIST_ID = "Audio391186/playlist_16";
    private Playlist playlist;

    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. Whichever of onServiceConnected
     * and refreshList first has both the playlist and the service plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState. The
     * trackInfo fields are filled by showTrackInfo or restored from saved state, then shown by
     * onPrepareDialog.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * On connect, takes the service from the binder's reference, refreshes the controls,
     * reconciles playlists and starts any pending autoplay. On disconnect it only clears
     * serviceBound; audioService keeps its value until onDestroy.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // when we first bind to the service, we check the playlist that it's using, see if it
            // is the same as the original playlist, in this case, we replace our instance with the
            // one that is loaded in the audio service
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no tracks adopts this playlist without autostart. If the service
                // already holds an equal playlist, the activity switches to the service's instance
                // and points the adapter at it, so both share one current index and state.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // the service has no playlist, assign ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A requested track takes precedence over autoPlayPending's track 0. Both are
                // cleared so the autoplay happens once, and only when a playlist already exists at
                // connect time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed here because, with the service now bound, resolveShuffleMode and
            // resolveRepeatMode can fall back to the service's modes.
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file and then merges this activity's own cache file
     * into it and deletes that file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder audioCacheBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) audioCacheBinder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio391186_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Looks up the seek bar again on every call and does nothing if the layout has none. While the
     * service is on this playlist it enables the bar, sets the max to the duration, shows position
     * and total time, installs the seek listener and schedules progressRunnable. Otherwise it
     * resets everything to zero, shows no_track, stops blinking and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // only update the title if the titleView is not created at all, or
                    // there is no status to keep (anything other than "No track")
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    String info = "";
                    int position = audioService.getPosition();
                    // getPosition and getDuration return -1 when unknown, and -1 is shown as 0:00.
                    if (position == -1) {
                        seekBar.setProgress(0);
                        info = "0:00";
                    } else {
                        seekBar.setProgress(position);
                        info = TimeFormatter.format(position);
                    }
                    setCurrentTime(info);
                    int duration = audioService.getDuration();
                    if (duration == -1) {
                        info = "0:00";
                    } else {
                        info = TimeFormatter.format(duration);
                    }
                    setTotalTime(info);
                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every second while the service is
                        // playing, so one post here starts the update loop.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service is on this
                        // playlist. Otherwise the label still follows the thumb but playback does
                        // not move.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String info = TimeFormatter.format(progress);
                            setCurrentTime(info);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when playing is true and
     * the service is on this playlist. Example: the service playing another list with playing true
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean rxd = false;
        if (playing) {
            if (isCurrentPlaylistPlaying()) {
                rxd = true;
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (rxd) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (rxd) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    boolean showingTrackInfo;

    AudioItem pendingItem;
    TrackInfoTask infoTask;

    /**
     * True for a non-null URL that differs from lastBadUrl. A null URL gives false, so a live item
     * without a uri shows empty metadata without a fetch.
     */
    private boolean isNewUrl(String url) {
        boolean newUrl = false;
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                newUrl = true;
            }
        }
        return newUrl;
    }

    /**
     * Called from task callbacks. The dialog work is posted to handler, which belongs to the
     * thread that created the activity, so removeDialog, showDialog and the fields are touched
     * there. infoTask and pendingItem are cleared first so saved state does not restart the fetch.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Null or StreamMetadata.empty() gives only the item title and no shoutcast
                    // section. Otherwise the song title follows the item title after a blank line,
                    // and a five-line summary holds status, listeners, peak, max and bitrate.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String delim = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + delim + delim + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delim +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delim +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + delim +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so onPrepareDialog hides their sections
                    // for items handled here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load also fills the content ad layout of this screen.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A primaryColor of -1 takes the accent from the toolbar theme's primary color; any other
     * value is used as the accent. The secondary color is derived from the toolbar theme with the
     * accent as input, or equals the accent when no theme attribute resolves. The accent tints
     * play, pause, prev, next and the text; the secondary tints shuffle and repeat.
     */
    private void applyThemeColors(int primaryColor) {
        int style;
        if (primaryColor == -1) {
            style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, style));
            }
        } else {
            accentColor = primaryColor;
        }
        secondaryColor = accentColor;
        style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, style), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        play = (ImageView) findViewById(R.id.prev);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView) findViewById(R.id.next);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView) findViewById(R.id.indicator_shuffle);
        if (play != null) {
            play.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView) findViewById(R.id.indicator_repeat);
        if (play != null) {
            play.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(accentColor);
        }
    }

    /**
     * Requires mounted external storage. It rejects live streams, and rejects ringtones on devices
     * with no phone; otherwise it hands item, playlist folder and RingtoneManager type to
     * SetRingtoneService, which answers through SetRingtoneReceiver. type must be one of the three
     * RingtoneManager types, since getTypeName throws for any other.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local index first, then needs both an adapter item at that position and a bound
     * service before it sends the play intent. titleView is set to null so setTrackTitle looks it
     * up again. When the connection flag is down, the same play intent is used to bind again, and
     * onServiceConnected refreshes the UI; otherwise the refresh happens here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (audioItem == null) {
            return;
        }
        if (audioService == null) return;
        // before we start the track, update the playlist on the audio service
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.MiviVan.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        titleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Places a new, trackless playlist in the manager's static slot carrying key, origin, resolved
     * modes and id. It then asks the manager to expand the resource arrays and save the result to
     * PLAYLIST_FILENAME. The refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR
     * with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MiviVan.Audio391186.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio391186_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_ID;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        // pass the saved modes to the expanded playlist
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.id = getClass().getName();
        Audio391186_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_RES_ID);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", TYPES_RES_ID);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing progressPending keeps a recreated menu from starting the progress again.
        progressPending = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {
        // A backgroundColor of -1 leaves the control bar's background unchanged; color goes to
        // applyThemeColors, where -1 means the theme fallback.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(color);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the controls are inflated before their buttons are looked up, and
        // saved state is restored before the playlist is requested, because the track-info flags
        // choose the load's max age.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio391186_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            // If the stub inflates nothing, it is hidden so the missing controls take no space.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a full layout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = ThemeHelper.getThemeColor(this);
        }

        // restore instance state
        boolean trackInfoPending;
        // These keys match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // track info
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info fetch was in progress; treating it as pending
            // makes the playlist load use a max age of 0.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // progress
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The refresh flag and expandability are restored rather than recomputed, because the
            // manager may still be busy with a request made before recreation.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio391186_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, TYPES_RES_ID, PLAYLIST_RES_ID);
            // While a track-info dialog is shown or pending, a max age of 0 is passed instead.
            if (playlistExpandable) {
                refreshNeeded = true;
                // a saved playlist older than a day is expanded again
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that does not need expansion is built at once from the four resource
                // arrays with the resolved modes and shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, PLAYLIST_RES_ID,
                        TITLES_RES_ID, DESCRIPTIONS_RES_ID, TYPES_RES_ID);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so no new request is made and the
            // result arrives by broadcast once onStart registers the receiver. Only a fresh start
            // recomputes expandability; otherwise the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, TYPES_RES_ID, PLAYLIST_RES_ID);
                refreshNeeded = playlistExpandable;
            }
            if (Audio391186_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 gives the theme-based colors until onToolbarSwatchReady supplies a real color.
        applyThemeColors(-1);
    }

    private int rotation = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the list position and the playlist's state and index whenever the activity leaves
        // the foreground.
        saveListState();
        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is torn down for a configuration change with retained state, and
        // cleared again in onPause.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retained;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // track info
        if (pendingItem != null) {
            // Only saved while a fetch is pending; onCreate takes its presence as a sign that
            // track info is pending.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll Y is captured only while the dialog is showing and its view exists; otherwise
        // onCreate restores the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View container = trackInfoView.findViewById(R.id.scrollview);
            if (container != null) {
                trackInfoScrollY = container.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // progress
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed at each start, so a changed player preference takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under the same flags, and onStop unbinds both together.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.MiviVan.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // process arrive. Each is created once per start and set to null in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.MiviVan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.Audio391186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MiviVan.Audio391186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MiviVan.Audio391186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MiviVan.Audio391186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MiviVan.Audio391186.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the new bind completes. With audioService still set from an earlier
        // connection it shows that service's state; otherwise it shows the idle state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio391186_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) interrupts the background reconciliation, and its per-item isCancelled
        // check ends the loop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both connections are unbound together, matching the paired bind in onStart.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are released; lazy lookups find them again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Sharing is either removed from the menu or forced to show in the toolbar with the share
        // icon.
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The refresh item survives only when refreshNeeded is set. A progress request recorded
        // before the menu existed is replayed here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the resolved modes; any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int checkboxId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem innerItem = subMenu.findItem(checkboxId);
                if (innerItem != null) {
                    innerItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int checkboxId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkboxId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkboxId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(checkboxId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled = false;
        // The stop entry sends the service's stop action whether or not the service is on this
        // playlist.
        if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.share) {
            handled = true;
            String message = "";
            // While the service has a track, the share text names the service's track and uri,
            // even when that track belongs to another playlist. Otherwise it is built from this
            // playlist's current item.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.hasUrl()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + item1.uri;
                }
            } else {
                // A playlist whose current index is -1 adds no text, so the station name fallback
                // below is used.
                int currentIndex = playlist == null ? -1 : playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    message = buildTrackLabel(item1);
                }
            }
            // Fallback when neither the service nor the playlist gave text: listening_to with the
            // station display name.
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        ThemeHelper.getDisplayName(this, stationId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            // set mime type
            intent.setType("text/plain");
            // add data to the intent, the receiving app will decide
            // what to do with it.
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat choices count as handled only when a playlist exists; the shuffle choices
            // apply even without one.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.refresh) {
            handled = true;
            // The list position is saved before expanding, so refreshList can scroll back once the
            // expanded list arrives.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the activity, an expandable playlist re-reads the manager's status:
        // EXPANDED starts a new expansion, SAVED loads the file with a one-day max age, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio391186_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // Stops any running track-info fetch and drops the service reference, so callbacks
        // arriving late find nothing to use.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO:
                // The inflated view is kept for onPrepareDialog and onSaveInstanceState. Both OK
                // and cancel clear showingTrackInfo, which stops the dialog from being restored.
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            case GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog builds and prepares it again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs every time the dialog is shown, including after recreation; showingTrackInfo
            // false leaves the view unchanged.
            case TRACK_INFO:
                if (!showingTrackInfo) {
                    return;
                }
                // Each section below (artist, album, year, shoutcast, description) shows its
                // heading, divider and text only when its text is non-empty, and hides all three
                // otherwise.
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = "";
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        } else {
                            text = trackInfoTitle;
                        }
                        textView.setText(text);
                    }

                    // artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable so it runs after
                            // the new text has been laid out.
                            final ScrollView container = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (container != null) {
                                container.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        container.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case GETTING_TRACK_INFO:
                // Starts the fetch that fits the item. A live item with a new URL uses
                // StreamInfoTask2. A live item matching lastBadUrl shows empty metadata at once.
                // An asset is read through AssetInfoTask. Anything else uses StreamInfoTask.
                // Results reach showTrackInfo or Audio391186TrackInfoReadyListener.
                final AudioItem updateItem = pendingItem;
                if (updateItem != null) {
                    if (updateItem.type.isLive()) {
                        if (isNewUrl(updateItem.uri)) {
                            StreamInfoTask2.AudioLoadListener callback = new StreamInfoTask2.AudioLoadListener() {
                                @Override
                                public void onLoaded(StreamMetadata metadata) {
                                    showTrackInfo(updateItem, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // onLoaded follows with StreamMetadata.empty(). Codes -3 and -1
                                    // keep the URL, so the next request skips the fetch.
                                    if (code == -3 || code == -1) {
                                        lastBadUrl = url;
                                    }
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{updateItem.uri});
                        } else {
                            showTrackInfo(updateItem, StreamMetadata.empty());
                        }
                    } else {
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The fetch has finished, so the task and pending item are cleared
                                // before Audio391186TrackInfoReadyListener handles the info.
                                infoTask = null;
                                pendingItem = null;
                                new Audio391186TrackInfoReadyListener(Audio391186.this, updateItem).onTrackInfo(info);
                            }
                        };
                        if (updateItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                // An asset path is prefixed with the playlist folder when one is
                                // set. Example: folder "audio" and uri "a.mp3" give "audio/a.mp3";
                                // a null or empty folder leaves the uri as it is.
                                String assetPath = updateItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog shows the title with
                                // null metadata, posted through handler like the normal result.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(updateItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{updateItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore without one, the progress
                    // dialog is removed in a posted runnable rather than during preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // the storage-permission step continues; otherwise the pending request is dropped.
        if (requestCode == REQUEST_SETTINGS_MODIFY_ACCESS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // The item id carries the track position and the group id carries the action; -1 is passed
        // to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    // Ringtone-type actions first need the write-settings permission on API 23 and
                    // later; saveWithPermission then checks external-storage access.
                    if (canWriteSettings()) {
                        saveWithPermission(SET_AS_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(SET_AS_RINGTONE, position);
                    }
                }
                break;
            case SET_AS_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(SET_AS_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(SET_AS_NOTIFICATION, position);
                    }
                }
                break;
            case SET_AS_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(SET_AS_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(SET_AS_ALARM, position);
                    }
                }
                break;
            case SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Setting pendingItem before showDialog matters, because onPrepareDialog
                        // reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;
            case SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text is the same label buildTrackLabel gives, falling back
                            // to the station name.
                            String message = buildTrackLabel(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ThemeHelper.getDisplayName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            // set mime type
                            intent.setType("text/plain");
                            // add data to the intent, the receiving app will decide
                            // what to do with it.
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case PLAY_CACHED_FILE: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                // Only downloadable items that are not live streams can be cached and played.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) break;
                // The id becomes the PendingIntent request code; with a new id per request, an
                // earlier pending autoplay keeps its own extras instead of being replaced.
                int autoplayIntentId = IdGenerator.next();
                String trackTitle = audioItem.title;
                Intent intent = new Intent("com.MiviVan.audio.action.PLAY", null, this,
                        AudioService.class);
                intent.putExtra("com.MiviVan.extra.TRACK_INDEX", position);
                intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);

                if (playlist != null) {
                    intent.putExtra("com.MiviVan.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio391186_PlaylistManager.getPackagePrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                    intent.putExtra("com.MiviVan.extra.TITLE", trackTitle);
                }
                // The PLAY intent carries a second PendingIntent that reloads PLAYLIST_FILENAME
                // through the manager, plus the playlist id, the manager prefix and the title, for
                // use when the download finishes and playback starts.
                Intent loadIntent = Audio391186_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                intent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                // when the file is downloaded and playback starts
                PendingIntent playCachedFile = PendingIntent.getService(this,
                        autoplayIntentId, intent, 0);
                if (playCachedFile == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    break;
                }

                // Without a bound cache service the download goes out as a DOWNLOAD intent with
                // autoplay; otherwise it is a direct downloadAudio call with the same
                // PendingIntent.
                if (cacheService == null) {
                    Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", playCachedFile);
                    startService(downloadIntent);
                } else {
                    cacheService.downloadAudio(audioItem.uri, false,
                            true, playCachedFile);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case STREAM_ONLINE: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) break;
                // Requests a download without autoplay, either through the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false.
                if (cacheService == null) {
                    Intent intent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    cacheService.requestDownload(audioItem.uri);
                }
                break;
            }
            case CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist == null || cacheService == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case REMOVE_FROM_CACHE: {
                // remove the file from cache
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                // Deletes the cached file either directly through the bound service or through a
                // DELETE intent to the cache service.
                if (cacheService == null) {
                    Intent intent = new Intent("com.MiviVan.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                } else {
                    cacheService.deleteCachedFile(audioItem.uri);
                }
                break;
            }
            case PLAY_TRACK:
            case RESUME_TRACK:
                // Play and resume take the same path: playTrack sends a play intent for that
                // index.
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_TRACK:
                // Pause and stop reach the service only when the row is the current track of this
                // playlist and the service holds the same playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case REPLAY_TRACK:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the service's current track this seeks to 0; for any other row only the
                    // cache record's value for its URL is set to 0. The list redraws when either
                    // happens.
                    boolean valid = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (valid) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        // update the ui
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which the adapter may report for rows that are no longer bound, are
        // ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        // Positions outside the playlist produce no menu. The position becomes each entry's item
        // id, and onContextItemSelected reads it back.
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(SHOW_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone, matching the check in
        // setRingtone.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(SET_AS_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(SET_AS_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(SET_AS_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    private static String getAnalyticsEventName() {
        // Lowercases and adds a suffix: "Audio" becomes "audio" and then "audio_event".
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }

    private String getTypeName(int type) {
        int nameId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names here; any other type throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no view is found, so saved state and the no_track
        // comparisons see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A Handler created without a Looper belongs to the thread that creates the activity, so
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // The loop stops when the service or the seek bar is gone; onStop sets seekBar to
            // null, which ends the loop after stopping.
            if (audioService == null) return;
            if (seekBar == null) return;
            String info = "";
            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                info = TimeFormatter.format(progress);
            } else {
                seekBar.setProgress(progress);
                info = "0:00";
            }
            setCurrentTime(info);
            // Reposts only while the service is playing, so the one-second updates stop on pause
            // or stop without an explicit cancel.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, alternating the current-time label
            // between visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The visibility the next tick applies; starting at false makes the first tick hide the label.
     */
    private boolean blinkVisible = false;

    /**
     * Blinking stops only after currentTimeView has been looked up, and it leaves the view in
     * the visible state.
     */
    private void stopBlinking() {
        // The blinker is stopped only once currentTimeView has been looked up; before that, the
        // call has no effect.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // The saved preference takes priority, and getString's default gives SEQUENTIAL when no
        // value was ever saved, so the playlist and service fallbacks apply only when the
        // preferences object is null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        // Same lookup order as resolveShuffleMode: preference, then playlist, then service, then
        // OFF.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            // valueOf throws if the stored text is not a RepeatMode name.
            String value = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(value);
        }
        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            // valueOf throws if the stored text is not a ShuffleMode name.
            String value = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(value);
        }
        return null;
    }

    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created once; later calls only swap its playlist. The saved scroll
        // position is then restored.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio391186));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or is paused on a different
            // playlist. autoPlayTrack is cleared even when it does not play.
            if (autoPlayTrack >= 0) {
                // The service is stopped, or paused on another list: the requested track plays
                // here. If the service is playing, or paused on this same list, it is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track, track 0 plays only when autoPlayPending is set, under
                // the same stopped-or-paused-elsewhere rule.
                if (!autoPlayPending) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position was saved.
            int listIndex = prefs.getInt(Audio391186.LIST_INDEX, 0);
            // scroll back to the saved list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself goes to the manager through
        // its static slot.
        Intent intent = new Intent("com.MiviVan.Audio391186.PlaylistManager.action.SAVE", null,
                this, Audio391186_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", Audio391186.PLAYLIST_FILENAME);
        // The slot is filled before startService, so the manager finds this playlist when it
        // handles SAVE.
        Audio391186_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isCurrentPlaylistPlaying() {
        // Tests identity with the service's playlist, not whether anything is playing; it is also
        // true while the service is paused or stopped on this list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void showRefreshItem() {
        boolean progress = true;
        // If the menu already exists, its action view is expanded; otherwise progressPending
        // records the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progress = false;
        }
        progressPending = progress;
    }

    private void loadPlaylist(long nextRunInMilliseconds) {
        Intent intent = new Intent("com.MiviVan.Audio391186.PlaylistManager.action.LOAD", null,
                this, Audio391186_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", Audio391186.PLAYLIST_FILENAME);
        // The manager applies the max age to the saved file and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                nextRunInMilliseconds);
        startService(intent);
    }

    private boolean hasPhone() {
        boolean hasPhone = false;
        // Without a TelephonyManager the device counts as having a phone, so the ringtone option
        // stays offered.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            hasPhone = true;
        } else {
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = true;
            }
        }
        return hasPhone;
    }

    private void saveListState() {
        // remember the list position to scroll back to it later
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty or fully scrolled-away list, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are stored next to
                        // the list position.
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes on pausing.
                    e.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before API 23 the write-settings permission needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private void saveWithPermission(int type, int trackIndex) {
        final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // The request is recorded before the permission check because the rationale dialog and
        // onRequestPermissionsResult finish it later.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        boolean hasWriteStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // With storage access already granted, the matching RingtoneManager type is applied at
        // once and the pending request is cleared.
        if (hasWriteStorage) {
            switch (type) {
                case SET_AS_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        } else {
            // If a rationale should be shown, a confirm dialog comes first; otherwise the
            // permission is requested directly. Either way the SET_AS_* type is the request code.
            // Example: SET_AS_ALARM is 3, which matches
            // REQUEST_DOWNLOAD_LOCATION_PERMISSION_FOR_ALARM and leads to TYPE_ALARM.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds type here, so the
                                        // request code matches the action.
                                        ActivityCompat.requestPermissions(Audio391186.this, permissions, pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted result runs the ringtone action for the pending track using the type tied to
        // the request code; a denial does nothing.
        switch (requestCode) {
            case REQUEST_DOWNLOAD_LOCATION_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_DOWNLOAD_LOCATION_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_DOWNLOAD_LOCATION_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        // The pending request is recorded before the dialog, so onActivityResult can resume it
        // after the settings screen.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user allows this package to
                                // change system settings; the result returns with
                                // REQUEST_SETTINGS_MODIFY_ACCESS.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.MiviVan"));
                                startActivityForResult(intent, REQUEST_SETTINGS_MODIFY_ACCESS);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by which; dismissing with
        // back or outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio391186_activity_title);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The local playlist takes the mode, and is reshuffled when the mode is SHUFFLE.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's playlist also takes the mode. Under SHUFFLE it is reshuffled only when
        // hasSameOrder reports that its order differs from the local one.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matches = false;
                if (playlist != null) {
                    matches = serviceList.hasSameOrder(playlist);
                }
                if (!matches) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The saved name is what resolveShuffleMode returns first from now on.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, the playlist and the saved preference all take the new repeat mode, so
        // later lookups agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and then reused with new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) return;
        int tint;
        // SEQUENTIAL restores the plain shuffle icon in the secondary color; SHUFFLE keeps the
        // current drawable tinted with the accent color.
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = secondaryColor;
                break;
            case SHUFFLE:
                tint = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int tint;
            // ONE_TRACK switches to the repeat-one icon; OFF uses the plain icon in the secondary
            // color, and ALL_TRACKS the plain icon in the accent color.
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = accentColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    // hands a freshly loaded playlist to the audio service, keeping its current track
    private void pendingPlaylistSwap(Playlist pendingPlaylist) {
        // Does nothing without a bound service or a new playlist. If the service holds a list that
        // neither matches this activity's playlist nor equals the new one, it returns and the
        // service keeps its list. Otherwise the service receives the new list.
        if (audioService != null && pendingPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(pendingPlaylist)) {
                        return;
                    }
                    // Keeps the service's track: its current index is used if the item there is
                    // the service's current item; otherwise the new list is searched for that
                    // item, first by identity and then by URI. Example: service index 3 holding
                    // its current item gives index 3 in the new list, if valid there.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = pendingPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = pendingPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves its current index as it
                    // was.
                    if (pendingPlaylist.isValidIndex(index)) {
                        pendingPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows and saved state
                // show whether it is playing or paused.
                pendingPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(pendingPlaylist);
            audioService.startPosition = 0;
        }
    }

    private SharedPreferences getAudioPrefs() {
        // A named private file is used instead of getPreferences, so the shuffle and repeat modes
        // are kept apart from the list position in this activity's own preferences.
        SharedPreferences prefs = getSharedPreferences("com.MiviVan.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }
}
