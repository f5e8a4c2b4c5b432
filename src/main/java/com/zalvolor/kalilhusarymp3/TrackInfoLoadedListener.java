/*
 * Handles a TrackInfoTask callback: removes dialog 3, fills the Podcast38607 track-info fields
 * from the item's title and description plus the returned artist, album and year, then shows
 * dialog 2.
 */
package com.zalvolor.kalilhusarymp3;

final class TrackInfoLoadedListener implements TrackInfoTask.TrackInfoListener {
    final Podcast38607 podcast;
    final AudioItem item;

    TrackInfoLoadedListener(Podcast38607 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast38607.clearTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year as empty strings.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast38607.updateTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        // The state reset runs after the views are updated.
        Podcast38607.resetTrackInfoState(podcast);
        podcast.showDialog(2);
    }
}
