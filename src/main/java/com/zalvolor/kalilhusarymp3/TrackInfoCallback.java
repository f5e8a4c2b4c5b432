/*
 * Copies the result of a track-info lookup into one of two screen types, then shows dialog 2. The
 * constructor decides which screen is set, and the other stays null. onTrackInfo checks activity
 * first and otherwise uses owner. Both paths clear the loading state first, take the title from
 * the item and use empty strings when trackInfo is null.
 */
package com.zalvolor.kalilhusarymp3;

import com.zalvolor.kalilhusarymp3.TrackInfoTask.TrackInfoListener;

/**
 * This implementation of the TrackInfoListener
 * fills in the track details of the owner once
 * the track information is available and shows
 * the track info dialog. It serves both screens with these steps
 * (Audioplayer_1603471306_0a33bfd3e1 and Audioplayer_1603471498_52c2752e30).
 */
final class TrackInfoCallback 
implements TrackInfoListener {
    /**
     * Set only by the first constructor, and null when activity is set.
     */
    final Audioplayer_1603471306_0a33bfd3e1 owner;
    final Audioplayer_1603471498_52c2752e30 activity;
    final AudioItem item;
    TrackInfoCallback(Audioplayer_1603471306_0a33bfd3e1 owner, AudioItem item)
    {
        this.owner = owner; this.activity = null; this.item = item;    
    }

    TrackInfoCallback(Audioplayer_1603471498_52c2752e30 activity, AudioItem item) {
        this.owner = null;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // A non-null activity means the second constructor was used; the owner path below would
        // dereference a null owner in that case.
        if (activity != null) {
            onTrackInfo(activity, trackInfo);
            return;
        }
        owner.removeDialog(3);
        owner.dismissLoading();
        owner.trackTitle = item.title;
        // A null trackInfo still leads to the dialog, with artist, album and comment as empty
        // strings.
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
        owner.trackLocation = item.uri;
        // The fields are assigned before updateTrackInfo and prepareTrackInfoDialog so that both
        // read the new values.
        owner.updateTrackInfo();
        owner.trackInfoLoaded = true;
        owner.prepareTrackInfoDialog();

        owner.showDialog(2);
    }

    private void onTrackInfo(Audioplayer_1603471498_52c2752e30 activity, TrackInfo trackinfo)
    {

        activity.removeDialog(3);
        activity.dismissLoading();

        activity.trackTitle = item.title;

        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }

        // Unlike the owner path, this screen takes genre from trackinfo, always clears the
        // comment, and takes the description from the item instead of its uri.
        activity.trackComment = "";

        activity.trackDescription = item.description;

        activity.updateTrackInfo();

        activity.trackInfoLoaded = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);

    }
};
