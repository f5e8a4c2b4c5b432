package com.zalvolor.kalilhusarymp3;

final class TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1603471498_52c2752e30 activity;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1603471498_52c2752e30 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {

        // Runs the same sequence as TrackInfoRunnable, but with artist, album and genre taken from
        // trackinfo when it is present.
        activity.removeDialog(3);
        Audioplayer_1603471498_52c2752e30.access$5300(activity);

        activity.trackTitle = item.title;

        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else {
            // A null trackinfo blanks these fields so values from the previous track are not
            // shown.
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }

        activity.trackComment = "";

        activity.trackDescription = item.description;

        Audioplayer_1603471498_52c2752e30.access$5100(activity);

        // All fields are filled before the flag is set and showDialog(2) is called.
        activity.trackInfoLoaded = true;
        Audioplayer_1603471498_52c2752e30.access$5500(activity);
        activity.showDialog(2);

    }
}
