/*
 * Shows Audio395489's track info dialog for one AudioItem. Dialog 3 is removed, title and
 * description come from the item, the other four fields become empty strings, and dialog 2 opens.
 */
package com.MiviVan;

final
class Audio395489ShowTrackInfoRunnable implements Runnable
{
	final Audio395489
	audio;

	final AudioItem
	item;

	Audio395489ShowTrackInfoRunnable(Audio395489 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows track info built only from the item, matching the null-track case of the listener.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
