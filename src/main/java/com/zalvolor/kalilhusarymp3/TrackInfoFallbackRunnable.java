/*
 * Fills the Podcast38607 track-info fields from the AudioItem alone, with artist, album, year and
 * Shoutcast text empty, then shows dialog 2 after removing dialog 3.
 */
package com.zalvolor.kalilhusarymp3;

final class TrackInfoFallbackRunnable implements Runnable {
    final Podcast38607 podcast;
    final AudioItem item;

    TrackInfoFallbackRunnable(Podcast38607 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast38607.clearTrackInfo(podcast);
        // Unlike TrackInfoLoadedListener, the state reset runs before the fields are assigned.
        Podcast38607.resetTrackInfoState(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast38607.updateTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
