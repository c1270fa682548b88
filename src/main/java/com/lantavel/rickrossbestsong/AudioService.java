package com.lantavel.rickrossbestsong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The PlaylistManagers tell it, from their worker threads, when a playlist
 * was loaded or expanded: a running service that holds the playlist with the same id takes the
 * new one.
 */
public class AudioService extends Service {
    private static volatile AudioService instance;
    private volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /** The managers pass the playlist as it was before the expansion. */
    static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    private static void takePlaylist(Playlist newPlaylist) {
        AudioService service = instance;
        if (service != null && service.playlist != null && service.playlist.isSamePlaylist(newPlaylist))
            service.playlist = newPlaylist;
    }
}
