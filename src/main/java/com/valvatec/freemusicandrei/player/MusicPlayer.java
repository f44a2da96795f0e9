/*
 * Wraps one ExoPlayer instance as a process-wide singleton that loads a track from a URL, drives
 * play, pause, seek and stop, and forwards state changes and errors to one registered callback.
 * getInstance builds the player on first use. release tears it down and clears the singleton, so
 * the next getInstance creates a fresh player.
 */
package com.valvatec.freemusicandrei.player;

import android.content.Context;
import android.net.Uri;

import com.valvatec.freemusicfinder.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class MusicPlayer {
    private SimpleExoPlayer player;
    private Context context;
    private PlayerCallback callback;

    private static MusicPlayer instance = null;

    private MusicPlayer(Context context) {
        this.context = context;

        player = new SimpleExoPlayer.Builder(context).build();
        player.addListener(eventListener);
    }

    /**
     * The context is used only when the first instance is built; later calls return the existing
     * player and ignore the argument.
     */
    public static MusicPlayer getInstance(Context context) {
        if (instance == null) { // if there is no instance available... create new one
            instance = new MusicPlayer(context);
        }

        return instance;
    }

    public void play() {
        player.setPlayWhenReady(true);
    }

    public void seekTo(long millis) {
        player.seekTo(millis);
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    /**
     * Each call builds a new data source factory with a user agent taken from the app name, then
     * prepares a progressive source that replaces whatever was loaded. Playback begins once
     * playWhenReady is true, which play or resume sets.
     */
    public void loadUrl(String track_url) {
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, context.getResources().getString(R.string.app_name)));

        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        MediaSource mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(track_url)));
        player.prepare(mediaSource);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public void resume() {
        player.setPlayWhenReady(true);
    }

    public void stop() {
        // Passing false stops without resetting, so the prepared media stays with the player.
        player.stop(false);
    }

    public long getPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public void onActivityStart() {

    }

    public void onActivityStop() {

    }

    /**
     * Clears the singleton after releasing, so this object must not be used again; a later
     * getInstance builds a new player.
     */
    public void release() {
        this.context = null;

        player.release();
        instance = null;
    }

    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when the constructor registers it.
     */
    private Player.EventListener eventListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            callback.onPlayerState(playbackState);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            callback.onPlayerError(error);
        }
    };

    public interface PlayerCallback {
        void onPlayerState(int playbackState);
        void onPlayerError(ExoPlaybackException error);
    }
}
