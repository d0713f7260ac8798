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
        // Same result as Audio391186$17 with a null TrackInfo.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
