/*
 * Copies a looked-up track's details into the trackInfo fields of Audio395489, taking title and
 * description from the playlist item and artist, album and year from the TrackInfo. It then closes
 * dialog 3 and opens dialog 2.
 */
package com.MiviVan;

final
class Audio395489TrackInfoReadyListener implements TrackInfoListener
{
	final Audio395489
	audio;

	final AudioItem
	item;

	Audio395489TrackInfoReadyListener(Audio395489 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Title and description always come from the item. With a null track, artist, album and year
	 * are blanked.
	 */
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		// Dialog 3 is removed before any field changes, so it is gone before dialog 2 is shown
		// with the new values.
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		if (track != null)
		{
			audio.trackInfoArtist = track.artist;
			audio.trackInfoAlbum = track.album;
			audio.trackInfoYear = track.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear =  "";
		}
		// The shoutcast field is always cleared for a track item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields are set before the dialog is shown.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
