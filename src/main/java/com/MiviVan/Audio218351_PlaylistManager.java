/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the action of each incoming intent, and reports every outcome through local
 * broadcasts. Each status change goes through setStatus, which also writes the status to a
 * SharedPreferences file, so the static helpers such as isLoading can read it from other
 * components without a service instance. The current playlist is kept in a static field: a load
 * sets it, an expand reads it and replaces it with the expanded result, and a save writes it to a
 * file, so expanding needs a playlist to be set first. Cancellation arrives on the main thread
 * through onStartCommand, which sets a flag and cancels the loader and builder that the worker
 * checks afterwards.
 */
package com.MiviVan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218351_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader     storage;
	private volatile Playlist.PlaylistBuilder    expander;

	/**
	 * Static, so the playlist outlives the service instance and is shared with callers of
	 * getLoadedPlaylist.
	 */
	private static Playlist       loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status given to setStatus; broadcastError and the not-loaded
	 * broadcast read it for EXTRA_PLAYLIST_STATUS.
	 */
	private volatile PlaylistStatus  status    = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never reset, so once a cancel arrives every later load or
	 * expand in this instance reports as cancelled.
	 */
	private volatile boolean         cancelled;

	/**
	 * Action strings are built from this prefix, while the extras use a different one, so
	 * receivers must match each exactly.
	 */
	public static final String ACTION_BASE                         = "com.MiviVan.Audio218351.PlaylistManager.";

	public static final String ACTION_LOAD_PLAYLIST                = ACTION_BASE + "action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST                = ACTION_BASE + "action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST              = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_PLAYLIST_LOADED              = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED          = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_ERROR              = ACTION_BASE + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_EXPANDED            = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED               = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_CANCEL_MANAGER               = ACTION_BASE + "action.CANCEL";

	public static final String EXTRA_FILENAME                      = "com.MiviVan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECONDS          = "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID                   = "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING          = "com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RESOURCE_ID             = "com.MiviVan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID            = "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID      = "com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID       = "com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_STATUS               = "com.MiviVan.PlaylistManager.extra.STATUS";

	public Audio218351_PlaylistManager()
	{
		super("Audio218351_PlaylistManager");
	}

	/**
	 * Creates an intent that sends the {@link #ACTION_LOAD_PLAYLIST} action
	 * to {@link Audio218351_PlaylistManager}.
	 * No maximum age is set, so the playlist file is never considered stale.
	 */
	static Intent createLoadIntent (final Context context, final String fileName)
	{
		// Naming this class makes the intent explicit, so it reaches only this service.
		final Intent intent =
				new Intent(ACTION_LOAD_PLAYLIST, null, context,
						   Audio218351_PlaylistManager.class);

		intent.putExtra(Audio218351_PlaylistManager.EXTRA_FILENAME, fileName);
		// Zero turns off the age check in loadPlaylist; leaving the extra out would instead give
		// the one-day default read in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * the caller's status left unchanged when the loader failed or was cancelled.
	 */
	private Playlist loadPlaylist (final String fileName, final long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();

		PlaylistStatus newStatus;

		if (storage != null) {
			try
			{
				// Taken before the load, so the file's age is measured from when loading began.
				final long now = System.currentTimeMillis();
				storage.load(this, fileName);


				if (!storage.isCancelled() && !storage.hasFailed())
				{
					final long timediff = now - storage.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
					// timediff exceeds maxAge and the result is STALE without reading; a timestamp
					// after now also counts as stale, and maxAge of zero or less skips the check.
					if (maxAgeMilliseconds > 0 && (timediff < 0 || timediff > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			} catch (final IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}

		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status has been written yet; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus (final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPreferences = context.getSharedPreferences("com.MiviVan.Audio218351.PlaylistManager", 0);
		if (statusPreferences != null && statusPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * A prefix that should be added to all actions associated with PlaylistManager intents.
	 * @return The String prefix.
	 */
	public static String getActionPrefix ()
	{
		return ACTION_BASE;
	}

	/**
	 * Sets the Playlist returned by {@link #getLoadedPlaylist}.
	 * @param playlist The Playlist to be returned by {@link #getLoadedPlaylist}.
	 */
	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING with an
	 * error broadcast, as does an IOException; only a successful write returns early with SAVED
	 * and the saved broadcast.
	 */
	private void savePlaylist (final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing storage with a loader wrapping this playlist lets onStartCommand and
			// onDestroy reach the save in progress.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}

		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// No playlist id is passed, so this error broadcast carries only the filename, which may
		// itself be absent.
		broadcastError(filename, null);
	}

	/**
	 * Updating the field and the stored preference together keeps this instance and the static
	 * readers in agreement.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatusPref("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved (final String filename)
	{

		final Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref (final String key, final PlaylistStatus value)
	{
		final SharedPreferences preferences = getSharedPreferences("com.MiviVan.Audio218351.PlaylistManager", 0);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so other components see the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always present, but the filename and id are added only when non-null, so
	 * receivers must handle either being missing.
	 */
	private void broadcastError (
			final String fileName,
			final String id)
	{
		final Intent intent = new Intent();

		intent.setAction(PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

		if(fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the existing a {@link Playlist #Playlist} object, or null if there is none.
	 * @return A {@link Playlist #Playlist} or null.
	 */
	static Playlist getLoadedPlaylist ()
	{
		return loadedPlaylist;
	}

	/**
	 * Whether the current status is {@link PlaylistStatus #EXPANDING}.
	 * @param context The Context of the object that called this method
	 * @return true or false
	 */
	static boolean isExpanding (final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the current status is {@link PlaylistStatus #LOADING} or
	 * {@link PlaylistStatus #EXPANDING}.
	 * @param context The Context of the object that called this method
	 * @return true or false
	 */
	static boolean isLoading (final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether the current status is {@link PlaylistStatus #SAVING} or
	 * {@link PlaylistStatus #EXPANDING}.
	 * @param context The Context of the object that called this method
	 * @return true or false
	 */
	static boolean isSaving (final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it has to exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy ()
	{
		// While the status is SAVING the loader is left alone so the file write can finish;
		// otherwise a loader still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if(storage != null) {
				if (storage.isLoading() || storage.isSaving()) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// A builder that is running or waiting to run is cancelled so an expand does not continue
		// after the service is gone.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread.
	 */
	@Override
	protected void onHandleIntent (final Intent intent)
	{
		// ACTION_CANCEL_MANAGER also reaches this method through super.onStartCommand, but its
		// work is already done by then.
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD

			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				// LOADING is stored before the filename is checked, so isLoading turns true right
				// away.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
				Intent broadcastIntent;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked after loading returns, so a cancel during the load reports
				// CANCELLED_LOADING even if a playlist was read; a builder cancelled by an earlier
				// expand in this instance also counts.
				if (cancelled == true ||
					(storage != null  && storage.isCancelled()) ||
					(expander != null && expander.isCancelled())  )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast is sent, so receivers that call
						// getLoadedPlaylist get the new playlist.
						setLoadedPlaylist(playlist);

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or still LOADING when the loader failed.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);

				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loaded = getLoadedPlaylist();

				if(loaded != null) {

					final String  id                  = loaded.id;
					// All four ids should be supplied; the default 0 is not a valid resource id,
					// and getStringArray throws Resources.NotFoundException for it.
					final int     filesResId          = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int     titlesResId         = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int     descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int     trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String  filename            = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist runs and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding  = !"".equals(filename) &&
														intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					final Resources resources;
					final Playlist  playlist;

					// A cancel that arrived before this point stops the expand without building.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
					} else if (loaded == null || (resources = this.getResources()) == null) {
						playlist = null;
					} else {

						expander = new Playlist.PlaylistBuilder(loaded.id, loaded.name);
						if(expander != null) {
							final String[] newFileUrls      = resources.getStringArray(filesResId);
							final String[] newTitles        = resources.getStringArray(titlesResId);
							final String[] newDescriptions  = resources.getStringArray(descriptionsResId);
							final String[] newTrackTypes    = resources.getStringArray(trackTypesResId);


							// The builder starts from the loaded playlist's arrays before the
							// resource arrays are added.
							expander.fileUrls      = loaded.fileUrls;
							expander.descriptions  = loaded.descriptions;
							expander.titles        = loaded.titles;
							expander.trackTypes    = loaded.trackTypes;

							playlist = expander
									.addTracks(newFileUrls, newTitles,
											   newDescriptions, newTrackTypes)
									.build();
						} else
						{
							playlist = null;
						}
					}

					// This status can only come from the cancel branch above, which already sent
					// its error, so no second broadcast is sent.
					if(status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported before building.
					} else if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService hears about the expanded playlist before the broadcast goes
						// out and before any save.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the loaded one before the broadcast,
							// so receivers and a later save see it.
							setLoadedPlaylist(playlist);

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving moves the status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no playlist to expand, the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			// SAVE

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, and ERROR_SAVING when
				// they are not.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_MANAGER.equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
	 * worker is busy with an earlier intent; stopSelf then asks the service to stop, which leads
	 * to onDestroy.
	 */
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId)
	{
		if (intent != null) {
			if (ACTION_CANCEL_MANAGER.equals(intent.getAction())) {

				cancelled = true;

				if(storage != null) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if(expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
