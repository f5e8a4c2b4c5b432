/*
 * Shows the track info dialog for an item without looked-up metadata. It removes dialog 3 and
 * dismisses loading, takes title and location from the item, blanks artist, album, comment and
 * note, then shows dialog 2.
 */
package com.zalvolor.kalilhusarymp3;

/**
 * This Runnable implementation shows the track info dialog
 * for an item without any additional track information.
 */
final class TrackInfoDialogTask implements Runnable {

    final Audioplayer_1603471306_0a33bfd3e1 owner;
    final AudioItem item;

    TrackInfoDialogTask(Audioplayer_1603471306_0a33bfd3e1 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissLoading();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackComment = "";
        owner.trackNote = "";
        owner.trackLocation = item.uri;
        owner.updateTrackInfo();
        // The info is marked loaded even though only title and location are known.
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
};
