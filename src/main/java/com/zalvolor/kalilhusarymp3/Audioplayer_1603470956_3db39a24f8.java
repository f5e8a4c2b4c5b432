/*
 * Binds the generic player to this screen's own playlist manager and resource arrays. It offers no
 * track info, because it keeps the base class's empty context-menu and lookup methods.
 */
package com.zalvolor.kalilhusarymp3;

/** An audio player screen: its track list, played through AudioService. */
public class Audioplayer_1603470956_3db39a24f8 extends AudioplayerActivity {

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1603470956_3db39a24f8_PlaylistManager.class;
    }

    @Override
    int[] getTrackArrays() {
        // The order matters: expandPlaylist reads files, titles, descriptions and types from
        // indexes 0 to 3.
        return new int[] {R.array.Audioplayer_1603470956_3db39a24f8_track_files, R.array.Audioplayer_1603470956_3db39a24f8_track_titles,
                R.array.Audioplayer_1603470956_3db39a24f8_track_descriptions, R.array.Audioplayer_1603470956_3db39a24f8_track_types};
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1603470956_3db39a24f8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1603470956_3db39a24f8_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
