package com.zalvolor.kalilhusarymp3;

import android.widget.Toast;

/**
 * This Runnable class is used when there is an error while trying to get the
 * track information. Remove the Dialog and show a Toast with an appropriate message.
 * It serves every screen with a track-info dialog (Audioplayer_1603471306_0a33bfd3e1, Podcast38607).
 */
final class TrackInfoErrorRunnable implements Runnable {
    final AndromoActivity owner;
    
    TrackInfoErrorRunnable(AndromoActivity owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        // Removes dialog 3, then shows a long toast. The owner serves as the toast's Context.
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
