/*
 * Plays a playlist in the background and keeps the screens informed. Commands arrive as started
 * intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS) or as direct calls through the binder. Each track
 * gets a new MediaPlayer from loadTrack, which plays from an asset, the cached copy or the network
 * URL and prepares the player asynchronously. State moves from Stopped to Preparing and then to
 * Playing or Paused through setState, which copies it into the playlist, broadcasts it and keeps
 * the notification and foreground status in step. A PLAY for a playlist the service does not hold
 * goes to awaitPlaylist, which sends the screen's load request and plays once the manager
 * announces the loaded list.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Started and bound service that plays the playlist a screen hands it with setPlaylist, one
 * MediaPlayer per track on STREAM_MUSIC. The screens keep the same Playlist instance, so the
 * service writes the current index and playbackState into it, and they follow the service through
 * the local broadcasts below.
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.MiviVan.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.MiviVan.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.MiviVan.audio.action.STOP";
    private static final String ACTION_NEXT = "com.MiviVan.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.MiviVan.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.MiviVan.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.MiviVan.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.MiviVan.extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The id of the playlist a download-then-play request waits for, and that playlist once its
     * manager has loaded it. onPlaylistLoaded runs on the manager's worker thread.
     */
    private static volatile String awaitedPlaylistId;
    /**
     * onPlaylistLoaded sets this before the manager sends PLAYLIST_LOADED. The receiver treats a
     * LOADED broadcast that finds it still null as a failed load.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Milliseconds to start the next prepared track at; used once, then back to 0.
     */
    public int startPosition;

    /**
     * When set, handing over a non-empty playlist while stopped starts playback through resume.
     */
    private boolean autoStart;
    // The screens' cache sync task reads these three off the main thread.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * A new MediaPlayer is created for each track and the old one is released, so at most one
     * exists at a time. It is null while stopped.
     */
    private MediaPlayer player;
    /**
     * Set in onPrepared and cleared in releasePlayer. hasTrack depends on it, so position and
     * duration are only read from a prepared player.
     */
    private boolean prepared;
    private boolean streaming;

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    /**
     * The index to play in the awaited playlist, or -1 while nothing is awaited.
     */
    private int awaitedTrackIndex = -1;
    private BroadcastReceiver playlistLoadReceiver;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            // For example, a startPosition of 30000 seeks 30 seconds into the track before it
            // starts, and the reset makes the next track start at 0.
            prepared = true;
            if (startPosition > 0)
                mp.seekTo(startPosition);
            startPosition = 0;
            // A pause that came while preparing leaves the track paused at its start.
            if (state == PlaybackState.Preparing)
            {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            // When advance reports no next track, playback stops and the service stops itself.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
                loadTrack(playlist.getCurrentIndex());
            else
                stopPlayback();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            // Errors while preparing and while playing are handled the same way: playback stops
            // and the screens receive an error naming the track.
            failTrack();
            // Handled: no completion call follows.
            return true;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. On older releases
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Screens may bind with their PLAY intent; it is also started, so it is not acted on here.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent has no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stopPlayback();
        else if (ACTION_NEXT.equals(action))
        {
            // NEXT and PREVIOUS do nothing when there is no playlist or when the playlist does not
            // move.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                loadTrack(playlist.getCurrentIndex());
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null && playlist.previous())
                loadTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The awaited load is dropped first, so its receiver is unregistered before the service
        // goes away.
        forgetAwaitedPlaylist();
        releasePlayer();
        notificationManager.cancel(R.id.audio_playback_notification);
        super.onDestroy();
    }

    /**
     * A manager loaded this playlist from its saved file; it broadcasts PLAYLIST_LOADED next.
     * Only a playlist a download-then-play request waits for is kept here: other loads come from
     * a screen, which hands the loaded list over itself with the current track carried into it.
     */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        String awaited = awaitedPlaylistId;
        if (playlist != null && awaited != null && awaited.equals(playlist.id))
            loadedPlaylist = playlist;
    }

    /**
     * A manager expanded a playlist and hands over the expanded list. The screen showing that
     * playlist hands it to the service itself, with the current track carried into it, and any
     * other playlist is left alone, so nothing changes here.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
    }

    /**
     * Playback carries on; the next PLAY index refers to this playlist.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A playing or paused track is never interrupted here. resume plays the new list's current
        // index or, when that index is not valid, asks the list to advance.
        if (autoStart && state == PlaybackState.Stopped && playlist != null && playlist.size() > 0)
            resume();
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREVIOUS;
    }

    /**
     * Milliseconds into the loaded track, -1 when none is loaded.
     */
    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The loaded track's length in milliseconds, -1 when unknown (nothing loaded, live stream).
     */
    public int getDuration()
    {
        int duration = hasTrack() ? player.getDuration() : -1;
        // A zero or negative duration from the player becomes -1, just as when no track is loaded.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position)
    {
        if (!hasTrack())
            return;
        // The broadcast carries the requested position, not the position the player actually
        // reaches.
        player.seekTo(position);
        Intent intent = broadcastIntent("com.MiviVan.broadcast.POSITION_CHANGED");
        intent.putExtra("com.MiviVan.extra.SEEK_POSITION", position);
        localBroadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    /**
     * The now-playing text: the track's title, or its location when it has none.
     */
    public String getTrackTitle()
    {
        AudioItem item = currentItem;
        if (item == null)
            return "";
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public boolean hasTrack()
    {
        return player != null && prepared;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    /**
     * True while the loaded track comes from the network rather than from a local file.
     */
    public boolean isStreaming()
    {
        // This returns false once stopped, because stopPlayback clears currentItem as well as the
        // flag.
        return currentItem != null && streaming;
    }

    /**
     * The track in the player, null when stopped.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(Intent intent)
    {
        // The index is -1 when the extra is absent.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Download-then-play: the screen that sent it may be gone, so its saved playlist is loaded.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            awaitPlaylist(intent, playlistId, index);
            return;
        }
        // Without a playlist, a PLAY for the current playlist has nothing to play and is dropped.
        if (playlist == null)
            return;
        // An index the playlist does not hold gives null and falls back to resume.
        AudioItem item = playlist.getItem(index);
        // The play button sends the current index: the track in the player goes on, not over.
        if (item == null || (state != PlaybackState.Stopped && item.isSameAs(currentItem)))
            resume();
        else
            loadTrack(index);
    }

    private void resume()
    {
        // A pause that came during preparation left prepared false. Moving back to Preparing lets
        // onPrepared start the track once it is ready.
        if (state == PlaybackState.Paused)
        {
            if (prepared)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            else
                setState(PlaybackState.Preparing);
        }
        else if (state == PlaybackState.Stopped && playlist != null)
        {
            // From Stopped, the remembered current index plays again. An invalid index asks the
            // playlist to advance, and nothing plays if it cannot.
            if (playlist.isValidIndex(playlist.getCurrentIndex()) || playlist.advance(Playlist.AdvanceReason.MANUAL))
                loadTrack(playlist.getCurrentIndex());
        }
    }

    private void pause()
    {
        // A pause during Preparing changes only the state, so onPrepared sees Paused and leaves
        // the player unstarted.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing)
            setState(PlaybackState.Paused);
    }

    private void loadTrack(int index)
    {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // The previous player is released before the new index and item are set.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // TRACK_CHANGED and the new text go out before STATE_CHANGED, so receivers already know
        // the new track when they see Preparing.
        localBroadcastManager.sendBroadcast(broadcastIntent("com.MiviVan.broadcast.TRACK_CHANGED"));
        Intent textIntent = broadcastIntent("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.MiviVan.extra.NOW_PLAYING_TEXT", getTrackTitle());
        localBroadcastManager.sendBroadcast(textIntent);
        // Preparing must be set before prepareAsync, because onPrepared starts the player only
        // from that state.
        setState(PlaybackState.Preparing);
        try
        {
            setDataSource(player, item);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            failTrack();
        }
    }

    /**
     * Assets open from the playlist's folder; everything else plays from its URL.
     */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException
    {
        // A downloaded copy plays from the cache, not from the network; assets have none.
        File cached = item.isAsset() ? null : AudioCacheMap.sharedCopy(item.uri);
        if (item.isAsset())
        {
            String folder = playlist.folder;
            // For example, folder rock and uri a.mp3 give rock/a.mp3. Without a folder, the uri is
            // used as it is.
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            streaming = false;
        }
        else if (cached != null)
        {
            // The cached file is played by its path, so no network connection is needed for this
            // track.
            player.setDataSource(cached.getPath());
            streaming = false;
        }
        else
        {
            player.setDataSource(item.uri);
            streaming = true;
        }
    }

    /**
     * The track can't be played: the player is dropped and the screens get the reason. The error
     * goes out after STATE_CHANGED, whose Stopped case blanks the title the error is shown in.
     */
    private void failTrack()
    {
        // The title is read before stopPlayback clears currentItem; after that getTrackTitle would
        // return an empty string.
        String title = getTrackTitle();
        stopPlayback();
        Intent intent = broadcastIntent("com.MiviVan.broadcast.ERROR");
        intent.putExtra("com.MiviVan.extra.ERROR_MESSAGE", getString(R.string.audio_playback_error, title));
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The playlist keeps its current index, so play resumes from that track.
     */
    private void stopPlayback()
    {
        releasePlayer();
        // Cleared so getTrackTitle, getCurrentItem and isStreaming report nothing while stopped.
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state. A screen that is still bound keeps the service object
        // alive.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Both flags are cleared even when there is no player, so hasTrack and isStreaming stay
        // false.
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // The shared Playlist receives the same state as the broadcast, so a screen reading it
        // directly agrees with the receivers.
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = broadcastIntent("com.MiviVan.broadcast.STATE_CHANGED");
        intent.putExtra("com.MiviVan.extra.STATE", newState.name());
        localBroadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private Intent broadcastIntent(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * In the foreground while preparing or playing; a paused track keeps its notification.
     */
    private void updateNotification()
    {
        if (state == PlaybackState.Stopped)
        {
            // Passing true also removes the notification when playback stops.
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // playlist.id is the class name of the screen that owns the playlist.
        if (playlist != null && playlist.id != null)
        {
            Intent screen = new Intent().setClassName(this, playlist.id);
            // The extra lets the opened screen tell that it was reached from the notification.
            screen.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        Notification notification = builder.build();
        if (state == PlaybackState.Paused)
        {
            // When paused, the service leaves the foreground but reposts the notification under
            // the same id. In other states startForeground shows or replaces it.
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, notification);
        }
        else
            startForeground(R.id.audio_playback_notification, notification);
    }

    /**
     * Fires the screen's LOAD request and plays the track once its manager broadcasts the loaded
     * playlist; a failed load drops the request.
     */
    private void awaitPlaylist(Intent intent, String playlistId, int index)
    {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without both extras the request is dropped and nothing plays.
        if (loadIntent == null || prefix == null)
            return;
        // A new request replaces any earlier one and unregisters that request's receiver.
        forgetAwaitedPlaylist();
        // For example, prefix p. listens for p.broadcast.PLAYLIST_LOADED. The NOT_LOADED and ERROR
        // actions end the wait without playing anything.
        final String loadedAction = prefix + "broadcast.PLAYLIST_LOADED";
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent broadcast)
            {
                // Both values are taken before forgetAwaitedPlaylist resets them and unregisters
                // this receiver.
                Playlist loaded = loadedPlaylist;
                boolean isLoaded = loadedAction.equals(broadcast.getAction()) && loaded != null;
                int trackIndex = awaitedTrackIndex;
                forgetAwaitedPlaylist();
                if (isLoaded)
                {
                    // The loaded list replaces the service's playlist and the awaited index plays.
                    // If the list lacks that index, loadTrack returns without loading anything.
                    playlist = loaded;
                    loadTrack(trackIndex);
                }
            }
        };
        localBroadcastManager.registerReceiver(playlistLoadReceiver, filter);
        // The id is published after the receiver is registered and before the load is sent, so
        // onPlaylistLoaded can already match it when the manager reports back.
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = index;
        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            // A cancelled load request is forgotten at once, because no broadcast will follow.
            forgetAwaitedPlaylist();
        }
    }

    private void forgetAwaitedPlaylist()
    {
        if (playlistLoadReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
        awaitedPlaylistId = null;
        loadedPlaylist = null;
        awaitedTrackIndex = -1;
    }
}
