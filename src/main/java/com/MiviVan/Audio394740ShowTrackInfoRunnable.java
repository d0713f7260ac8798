/*
 * Fills Audio394740's trackInfo fields from one AudioItem alone, with artist, album, year and
 * shoutcast set to empty strings, then replaces dialog 3 with dialog 2.
 */
package com.MiviVan;

final class Audio394740ShowTrackInfoRunnable
	implements Runnable
{
	final AudioItem item;
	final Audio394740 outer;

	Audio394740ShowTrackInfoRunnable(Audio394740 audio394740, AudioItem audioitem)
	{
		outer = audio394740;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same steps as the track info listener, but with no track info, so artist, album and year
		// stay empty.
		outer.removeDialog(3);
		// Title and description come from the item exactly as in the listener path.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Shown only after showingTrackInfo is set.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
