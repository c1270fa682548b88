package com.lantavel.rickrossbestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service. It plays the tracks of the playlist it holds on a MediaPlayer: bundled
 * assets from the playlist's folder, remote files and live streams. The screens bind it, send it
 * the actions below with startService, and follow its local broadcasts. While a track plays it
 * stays in the foreground with a notification that shows the now-playing text.
 *
 * The PlaylistManagers tell it, from their worker threads, when a playlist was loaded or expanded:
 * a running service that holds the playlist with the same id takes the new one, and one that waits
 * to play a track of that playlist plays it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.lantavel.rickrossbestsong.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.lantavel.rickrossbestsong.audio.action.PAUSE";
    static final String ACTION_STOP = "com.lantavel.rickrossbestsong.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.lantavel.rickrossbestsong.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.lantavel.rickrossbestsong.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.lantavel.rickrossbestsong.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.lantavel.rickrossbestsong.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.lantavel.rickrossbestsong.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.lantavel.rickrossbestsong.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lantavel.rickrossbestsong.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.lantavel.rickrossbestsong.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.lantavel.rickrossbestsong.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.lantavel.rickrossbestsong.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.lantavel.rickrossbestsong.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.lantavel.rickrossbestsong.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.lantavel.rickrossbestsong.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lantavel.rickrossbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.lantavel.rickrossbestsong.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.lantavel.rickrossbestsong.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    private static volatile AudioService instance;

    /** The screens zero it with each command they send. */
    public int autoForwardTimer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private int playerType;

    // A PLAY for a playlist this service doesn't hold waits until the playlist is loaded.
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayIndex;
    private String autoPlayTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // A list with no current track (-1) plays from its first one.
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // Sent from a pending intent, for a list this service doesn't hold: load it first.
                autoPlay = true;
                autoPlayPlaylistId = playlistId;
                autoPlayIndex = index;
                autoPlayTitle = title;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            } else {
                play(findTrack(index, title));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            moveOn(false);
        } else if (ACTION_NEXT.equals(action)) {
            moveOn(true);
        }
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /** The managers pass the expanded playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    private static void takePlaylist(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service == null || newPlaylist == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service.autoPlay && newPlaylist.id != null && newPlaylist.id.equals(service.autoPlayPlaylistId)) {
                    service.autoPlay = false;
                    service.playlist = newPlaylist;
                    service.play(service.findTrack(service.autoPlayIndex, service.autoPlayTitle));
                } else if (service.playlist != null && service.playlist.isSamePlaylist(newPlaylist)
                        && newPlaylist.size() > 0) {
                    // The track that plays stays the current one. A list with no tracks
                    // doesn't replace the one that plays.
                    if (service.currentItem != null)
                        newPlaylist.setCurrentIndex(newPlaylist.indexOf(service.currentItem.url));
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    /** The track at index, or, when the title names another one, the first track with that title. */
    private int findTrack(int index, String title) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (title != null && playlist != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title))
                    return i;
            }
        }
        return index;
    }

    /** A paused track goes on; any other starts from its beginning. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        if (state == State.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Moves one track on or back in the playlist's play order. Past either end of it it wraps
     * around under ALL_TRACKS; under the other modes playback stops there.
     */
    private void moveOn(boolean forward) {
        if (playlist == null)
            return;
        if (playlist.isAtEnd(forward) && playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
            stop();
        } else {
            if (forward)
                playlist.next(Playlist.Trigger.MANUAL);
            else
                playlist.previous();
            play(playlist.getCurrentIndex());
        }
    }

    /** Once no screen is bound either, the service goes away. */
    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops, and tells the screens which track could not be played. */
    private void fail() {
        String name = getNowPlayingText();
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.track_could_not_be_loaded, name)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    /** ONE_TRACK plays the track again; otherwise the list moves on as NEXT does. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
            play(playlist.getCurrentIndex());
        else
            moveOn(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void setState(State newState) {
        state = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (state == State.Preparing || state == State.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(true);
    }

    /** Opens the app, as the screens' "fromNotification" extra says. */
    private Notification buildNotification() {
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true).setShowWhen(false)
                .build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False cancels a PLAY that waits for its playlist to be loaded. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or its url when it has none; no_track without a track. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return getString(R.string.no_track);
        return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is ready to play: playing or paused. */
    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    /** The current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** In milliseconds; -1 while no track is loaded. */
    public int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 while no track is loaded, and for live streams. */
    public int getDuration() {
        if (!isTrackLoaded() || currentItem.trackType.isLiveStream())
            return -1;
        int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded() && !currentItem.trackType.isLiveStream()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
