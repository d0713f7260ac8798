/*
 * Bridges a StreamInfoTask2 load to Audio391186 for a single AudioItem fixed at construction;
 * success goes to showTrackInfo, selected failures to lastBadUrl.
 */
package com.MiviVan;

/*
 * Receives the stream metadata of an AudioItem and shows its track info;
 * on error codes -3 and -1 remembers the reported string in the owner.
 */
final class Audio391186TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener
{
    final Audio391186 owner;
    final AudioItem item;

    Audio391186TrackInfoLoadListener(Audio391186 audio391186, AudioItem _item)
    {
        owner = audio391186;
        item = _item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    /**
     * Example: onError("x", -1) sets lastBadUrl to "x"; onError("x", 404) leaves it as before.
     */
    @Override
    public final void onError(String errorMsg, int httpStatusCode)
    {
        // Any other code is ignored, and nothing in the owner changes.
        if ((httpStatusCode == -3) || (httpStatusCode == -1))
            owner.lastBadUrl = errorMsg;
    }
}
