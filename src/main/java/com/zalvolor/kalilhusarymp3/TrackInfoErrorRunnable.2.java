package com.zalvolor.kalilhusarymp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast38607 podcast;

    TrackInfoErrorRunnable(Podcast38607 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
