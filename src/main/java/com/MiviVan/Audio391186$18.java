package com.MiviVan;

final class Audio391186$18 implements Runnable
{
    final Audio391186 owner;
    final AudioItem item;

    Audio391186$18(Audio391186 audio391186, AudioItem _item)
    {
        owner = audio391186;
        item = _item;
    }

    @Override
    public final void run()
    {
        // Same result as Audio391186$17 with a null TrackInfo, except that access$5500 runs before
        // the fields are set.
        owner.removeDialog(3);
		Audio391186.access$5300(owner);
        Audio391186.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio391186.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
