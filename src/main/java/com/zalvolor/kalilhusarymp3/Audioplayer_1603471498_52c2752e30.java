/*
 * Adds a track-info item to each row's menu and runs the lookup through four step objects, which
 * set this activity's track fields. updateTrackInfo turns those fields into the dialog text.
 * handleLoadResult is the live-stream path, and it falls back to TrackInfoRunnable when the stream
 * gave no data.
 */
package com.zalvolor.kalilhusarymp3;

import android.view.ContextMenu;

/**
 * An audio player screen: its track list, played through AudioService, and the track-info dialog
 * its steps fill (TrackInfoCallback, AudioItemResultListener, TrackInfoRunnable,
 * TrackInfoFailureRunnable).
 */
public class Audioplayer_1603471498_52c2752e30 extends AudioplayerActivity {

    // == Track info, as the steps set it
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    /** A live stream's data; empty for a file. */
    String trackComment;
    String trackDescription;
    /** The last live stream whose data could not be had: its track info is the fallback. */
    volatile String lastBadHtml;

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1603471498_52c2752e30_PlaylistManager.class;
    }

    @Override
    int[] getTrackArrays() {
        return new int[] {R.array.Audioplayer_1603471498_52c2752e30_track_files, R.array.Audioplayer_1603471498_52c2752e30_track_titles,
                R.array.Audioplayer_1603471498_52c2752e30_track_descriptions, R.array.Audioplayer_1603471498_52c2752e30_track_types};
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1603471498_52c2752e30_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1603471498_52c2752e30_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group 6, with the position as item id, is what onContextItemSelected matches to find the
        // track.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    void lookUpTrackInfo(AudioItem item) {
        // lastBadHtml goes in as the failed stream uri. The four steps serve as the tags, stream,
        // fallback and error steps, in that parameter order.
        lookUpTrackInfo(item, lastBadHtml, new TrackInfoCallback(this, item), new AudioItemResultListener(this, item),
                new TrackInfoRunnable(this, item), new TrackInfoFailureRunnable(this));
    }

    @Override
    void updateTrackInfo() {
        // Only artist, album and genre get labels, and an empty one drops out. The comment and
        // description go in unlabelled when they are non-empty.
        setTrackInfoText(trackTitle, label(R.string.audioplayer_artist, trackArtist), label(R.string.audioplayer_album, trackAlbum),
                label(R.string.audioplayer_genre, trackGenre), trackComment, trackDescription);
    }

    /** A live stream's data in the track-info dialog; without data, the fallback. */
    void handleLoadResult(AudioItem item, LoadResult result) {
        // A null result, or the very object LoadResult.empty() returns, runs the fallback step at
        // once on this thread.
        if (result == null || result == LoadResult.empty()) {
            new TrackInfoRunnable(this, item).run();
            return;
        }
        // The progress dialog and the lookup state are cleared before the fields are filled and
        // the dialog is shown.
        removeDialog(DIALOG_PROGRESS);
        dismissLoading();
        trackTitle = streamTitle(item, result);
        // Tag fields are blanked so that label returns null for them and no earlier file's tags
        // remain.
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = streamData(result);
        // The stream's own description from the playlist is shown below its data, where the other
        // screen shows the uri.
        trackDescription = item.description;
        updateTrackInfo();
        trackInfoLoaded = true;
        prepareTrackInfoDialog();
        showDialog(DIALOG_TRACK_INFO);
    }
}
