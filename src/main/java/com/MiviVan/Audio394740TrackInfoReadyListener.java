/*
 * Applies a TrackInfo lookup result to Audio394740 for one AudioItem. Dialog 3 is removed, artist,
 * album and year come from the result when it is non-null, and showingTrackInfo is raised before
 * dialog 2.
 */
package com.MiviVan;

final class Audio394740TrackInfoReadyListener implements TrackInfoListener
{
	final AudioItem item;
	final Audio394740 outer;

	Audio394740TrackInfoReadyListener(Audio394740 audio394740, AudioItem audioitem)
	{
		outer = audio394740;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Removed before any field changes.
		outer.removeDialog(3);
		// All track info fields are set before the dialog is shown.
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			// Without track info, only the title and description are filled.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast is emptied on both branches.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		// Shown only after showingTrackInfo is set.
		outer.showDialog(2);
	}
}
