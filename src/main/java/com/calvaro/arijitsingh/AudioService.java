package com.calvaro.arijitsingh;

/**
 * The audio service's playlist hooks: every playlist the manager loads or expands becomes the
 * playlist the audio service plays from.
 */
final class AudioService {

    static volatile Playlist currentPlaylist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
