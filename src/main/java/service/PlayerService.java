/*
 * Runs playback as a started service. Each start picks a track by position from a DataHolder list,
 * resolves an audio URL on a background task and hands it to the shared MusicPlayer. The player's
 * state callbacks then drive the buffering, song info, play state and progress broadcasts and the
 * foreground notification. Later commands arrive as local broadcasts and step, seek or toggle
 * within the same list. activeVideoId is static so that list rows can call isPlaying without a
 * reference to the service.
 */
package service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.valvatec.freemusicandrei.DataHolder;
import com.valvatec.freemusicandrei.PlayerActivity;
import com.valvatec.freemusicandrei.Track;
import com.valvatec.freemusicandrei.extractor.StreamInfo;
import com.valvatec.freemusicandrei.extractor.YouTubeExtractor;
import com.valvatec.freemusicandrei.player.MusicPlayer;
import com.valvatec.freemusicfinder.R;

import java.io.IOException;
import java.util.List;

import utils.GenreList;

/**
 * Plays one track at a time from one of DataHolder's lists (322 search, 332 playing, 3257 genre,
 * 382 saved). Started with the track's position and list; started again for the playing track it
 * pauses or resumes. Tells the screens what it does through local broadcasts.
 */
public class PlayerService extends Service implements MusicPlayer.PlayerCallback {
    private static final String TAG = "PlayerService";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 2269;

    /** The video id of the track playing or buffering; empty when none is, or it is paused. */
    private static String activeVideoId = "";

    private MusicPlayer player;
    /**
     * Bound to the looper of the thread that creates the service, so progressTick runs there.
     */
    private final Handler handler = new Handler();
    private Track currentTrack;
    /**
     * The DataHolder list code and index of currentTrack; next and previous step currentPosition
     * within this same list.
     */
    private int playingList;
    private int currentPosition;
    /**
     * True from play until the player first reports ready. While it is set, togglePause ignores
     * requests and an ended state does not advance.
     */
    private boolean buffering;
    private boolean paused;

    /**
     * A null or empty id never matches, so a track without a video id never shows as playing, and
     * no track does while paused.
     */
    public static boolean isPlaying(String videoId) {
        return !TextUtils.isEmpty(videoId) && videoId.equals(activeVideoId);
    }

    /**
     * Reposts itself every second, so it keeps running until removed; play, pause, stopPlaying and
     * onDestroy all remove it.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            Intent progress = new Intent("valvatec.action.ACTION_PROGRESS_UPDATE");
            progress.putExtra("valvatec.CURRENT_PROGRESS_KEY", player.getPosition());
            progress.putExtra("valvatec.MAX_PROGRESS_KEY", player.getDuration());
            broadcast(progress);
            handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing code reads as 0 and, like any unlisted code, does nothing.
            switch (intent.getIntExtra("valvatec.controlKey", 0)) {
                case 7729:
                    togglePause();
                    break;
                case 2269:
                    player.seekTo(intent.getLongExtra("valvatec.SEEK_POSITION_KEY", 0));
                    break;
                case 229:
                    // Next and previous go through playAt, which ignores a step past either end of
                    // the list.
                    playAt(currentPosition + 1);
                    break;
                case 7723:
                    playAt(currentPosition - 1);
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A shared instance taken from the application context; onDestroy only calls stop on it.
        player = MusicPlayer.getInstance(getApplicationContext());
        // Registered here and unregistered in onDestroy, so commands reach the service only while
        // it exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(controlReceiver,
                new IntentFilter("com.valvatec.controlCommands"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // The position travels under the track_url key; a missing list extra gives 322, and listOf
        // reads 322, like any unknown code, as the search results.
        int position = intent.getIntExtra("com.valvatec.track_url", 0);
        int list = intent.getIntExtra("com.valvatec.playlist.call", 322);
        Track track = DataHolder.getInstance().getTrackByType(list, position);
        if (track == null) {
            Log.e(TAG, "No track " + position + " in list " + list);
        } else if (currentTrack != null && TextUtils.equals(keyOf(track), keyOf(currentTrack))) {
            togglePause();
        } else {
            play(list, position, track);
        }
        return START_NOT_STICKY;
    }

    /**
     * A track with an empty video id is identified by its stream URL instead.
     */
    private static String keyOf(Track track) {
        return TextUtils.isEmpty(track.getVideoId()) ? track.getStreamUrl() : track.getVideoId();
    }

    private void playAt(int position) {
        List<?> tracks = listOf(playingList);
        // Does nothing when no track is loaded, as after stopPlaying, or when the position falls
        // outside the list. At index 0, previous asks for -1 and is ignored.
        if (currentTrack != null && tracks != null && position >= 0 && position < tracks.size()) {
            play(playingList, position, DataHolder.getInstance().getTrackByType(playingList, position));
        }
    }

    private static List<?> listOf(int list) {
        DataHolder holder = DataHolder.getInstance();
        switch (list) {
            case 382: return holder.getSavedTracks();
            case 3257: return holder.getGenreTracks();
            case 332: return holder.getPlayingList();
            default: return holder.getSearchTracks();
        }
    }

    /**
     * The fields are set before the async lookup, so currentTrack always names the latest request;
     * the old stream pauses at once and the screens learn that buffering began.
     */
    private void play(int list, int position, final Track track) {
        playingList = list;
        currentPosition = position;
        currentTrack = track;
        buffering = true;
        paused = false;
        activeVideoId = track.getVideoId();
        handler.removeCallbacks(progressTick);
        player.pause();
        broadcast(new Intent("serviceStartBuffering"));
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return audioUrlOf(track);
            }

            @Override
            protected void onPostExecute(String url) {
                // Identity check: if another play started while this lookup ran, currentTrack
                // changed and this late result is dropped, so quick taps play only the last track
                // chosen.
                if (track != currentTrack) {
                    return;
                }
                if (url == null) {
                    // fail goes through stopPlaying, which clears currentTrack and buffering.
                    fail("No audio stream for " + track);
                } else {
                    player.setCallback(PlayerService.this);
                    player.loadUrl(url);
                    player.play();
                }
            }
        }.execute();
    }

    /** The best audio-only stream of a YouTube video, or a SoundCloud stream URL with a client id. */
    private static String audioUrlOf(Track track) {
        if (TextUtils.isEmpty(track.getVideoId())) {
            String streamUrl = track.getStreamUrl();
            // Appends client_id with & when the URL already has a query and with ? when not: a URL
            // ending in /stream gains ?client_id=, and one ending in ?a=1 gains &client_id=. An
            // empty stream URL gives null, and the track fails.
            return TextUtils.isEmpty(streamUrl) ? null : streamUrl + (streamUrl.contains("?") ? "&" : "?")
                    + "client_id=" + GenreList.clientIds[GenreList.clientIdIndex()];
        }
        try {
            // Network work on the background thread; no audio-only stream gives null, as does any
            // extraction failure below.
            StreamInfo best = YouTubeExtractor.bestAudio(YouTubeExtractor.extract(track.getVideoId()));
            return best == null ? null : best.getUrl();
        } catch (IOException e) {
            Log.e(TAG, "Extracting " + track.getVideoId() + " failed", e);
            return null;
        }
    }

    private void togglePause() {
        // Ignored while a track is still buffering, or after playback stopped.
        if (currentTrack == null || buffering) {
            return;
        }
        paused = !paused;
        if (paused) {
            player.pause();
            handler.removeCallbacks(progressTick);
            // Clearing the id makes isPlaying false for every row while paused; the broadcast
            // below has the rows redraw.
            activeVideoId = "";
        } else {
            player.resume();
            handler.post(progressTick);
            activeVideoId = currentTrack.getVideoId();
        }
        broadcastPlayState(!paused);
        broadcast(new Intent("serviceNotifyDataSetChanged"));
    }

    /** Tells the player screen which icon its play/pause button shows. */
    private void broadcastPlayState(boolean playing) {
        Intent state = new Intent("valvatec.action.play_pause");
        // Playing maps to PAUSE_STATE, and paused or stopped maps to PLAY_STATE.
        state.putExtra("valvatec.action.PLAYPAUSE_STATE_KEY", playing ? "valvatec.PAUSE_STATE" : "valvatec.PLAY_STATE");
        broadcast(state);
    }

    private void fail(String message) {
        Log.e(TAG, message);
        stopPlaying();
    }

    /** Leaves no track playing: the rows show play again and the notification goes. */
    private void stopPlaying() {
        // Clearing currentTrack makes playAt and togglePause do nothing until the next start.
        currentTrack = null;
        buffering = false;
        activeVideoId = "";
        handler.removeCallbacks(progressTick);
        broadcast(new Intent("serviceStopBuffering"));
        broadcastPlayState(false);
        // true also removes the notification that onPlayerState posted with startForeground.
        stopForeground(true);
    }

    @Override
    public void onPlayerState(int playbackState) {
        // Only the first ready state after a load counts. It ends buffering, sends the list,
        // position and duration, goes foreground and starts the ticks. Later ready states, such as
        // after a seek, change nothing.
        if (playbackState == Player.STATE_READY && buffering) {
            buffering = false;
            Intent info = new Intent("com.valvatec.updateSongInfo");
            info.putExtra("playingList", playingList);
            info.putExtra("currentSongPosition", currentPosition);
            info.putExtra("totalDuration", player.getDuration());
            broadcast(new Intent("serviceStopBuffering"));
            broadcast(info);
            broadcastPlayState(true);
            startForeground(NOTIFICATION_ID, buildNotification());
            handler.post(progressTick);
        } else if (playbackState == Player.STATE_ENDED && !buffering) {
            List<?> tracks = listOf(playingList);
            if (tracks != null && currentPosition + 1 < tracks.size()) {
                playAt(currentPosition + 1);
            } else {
                stopPlaying();
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        fail("Playback failed: " + error);
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; earlier versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, PlayerActivity.class);
        open.putExtra("valvatec.playingListKey", playingList);
        open.putExtra("valvatec.songPositionKey", currentPosition);
        open.putExtra("valvatec.SONG_TOTAL_DURATION_KEY", player.getDuration());
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request code
        // 0, so a tap opens the player at the current list and position.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Reads currentTrack, which is set whenever this is called from the ready branch of
        // onPlayerState.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(currentTrack.getTitle())
                .setContentIntent(content)
                .build();
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Stops the ticks and commands before the player. The static id outlives this instance, so
        // it is cleared to leave no row marked as playing.
        handler.removeCallbacks(progressTick);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver);
        player.stop();
        currentTrack = null;
        activeVideoId = "";
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only: returning null lets nothing bind.
        return null;
    }
}
