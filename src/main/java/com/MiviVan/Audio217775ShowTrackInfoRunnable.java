/*
 * Runnable that shows Audio217775's track dialog 2 for an item without tag data. It closes dialog
 * 3, calls the owner's access$5300 and access$5500 helpers, sets title and description from the
 * item and blanks artist, album, genre and comment.
 */
package com.MiviVan;

final class Audio217775ShowTrackInfoRunnable implements Runnable {
    final Audio217775 owner;

    final AudioItem item;

    Audio217775ShowTrackInfoRunnable(final Audio217775 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        // Fallback without track info: only the title and description from the item are kept, and
        // all other fields are blanked.
        this.owner.removeDialog(3);
        // Both helpers run here before the fields change, whereas the ready listener calls
        // access$5500 only after marking the info ready.
        Audio217775.access$5300(this.owner);
        Audio217775.access$5500(this.owner);
        this.owner.trackTitle = this.item.title;

        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        // access$5100 is called after every field is set and before the ready flag.
        Audio217775.access$5100(this.owner);
        // Set after the fields are filled and before dialog 2 is shown, as in the listener path.
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
