package com.zalvolor.kalilhusarymp3;

/**
 * This implementation of the TrackInfoListener
 * fills in the track details of the owner once
 * the track information is available and shows
 * the track info dialog.
 */
final class TrackInfoCallback 
implements TrackInfoListener {
    final Audioplayer_1603471306_0a33bfd3e1 owner;
    final AudioItem item;
    TrackInfoCallback(Audioplayer_1603471306_0a33bfd3e1 owner, AudioItem item)
    {
        this.owner = owner; this.item = item;    
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 and the loading indicator are removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.dismissLoading();
        owner.trackTitle = item.title;
        // A null trackInfo leaves empty strings rather than nulls in the owner's fields.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackComment = trackInfo.comment;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackComment = "";
        }
        owner.trackNote = "";
        owner.trackLocation = item.location;
        owner.updateTrackInfo();
        // All fields are set and updateTrackInfo() has run before the dialog is prepared and shown
        // last.
        owner.trackInfoLoaded = true;
        owner.prepareTrackInfoDialog();

        owner.showDialog(2);
    }
};
