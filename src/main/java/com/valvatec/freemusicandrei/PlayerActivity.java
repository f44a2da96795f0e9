/*
 * Shows the current track's title, artwork, elapsed time and length, and sends playback commands
 * as local broadcasts on "com.valvatec.controlCommands". Track details come from DataHolder: the
 * launching intent, and later "com.valvatec.updateSongInfo" broadcasts, carry a list type code and
 * a position that getTrackByType resolves. Play/pause state and progress arrive through two local
 * receivers that onCreate registers and onDestroy unregisters. The seek bar works in milliseconds:
 * its maximum is the track length, and releasing it sends the chosen position back as a seek
 * command.
 */
package com.valvatec.freemusicandrei;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvatec.freemusicfinder.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Locale;

public class PlayerActivity extends Activity {

    private TextView titleView;
    private ImageView artworkView;
    private LinearLayout controllersLayout;
    private ImageButton previousButton;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private TextView currentPositionView;
    private TextView totalDurationView;
    private SeekBar seekBar;


    /**
     * Shared by the three control buttons; the view id picks the command.
     */
    View.OnClickListener controlClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.previous:
                    // Shows the play icon while the track changes; a later
                    // "valvatec.action.play_pause" broadcast sets the real state.
                    playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                    sendPreviousCommand();
                    break;
                case R.id.playPause:
                    sendPlayPauseCommand();
                    break;
                case R.id.next:
                    playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                    sendNextCommand();
                    break;
            }
        }
    };
    /**
     * The number sent under "valvatec.controlKey" selects the command; the receiving side must use
     * the same value, so change both together. Play/pause carries no other extras.
     */
    private void sendPlayPauseCommand() {
        Intent intentControl = new Intent("com.valvatec.controlCommands");
        intentControl.putExtra("valvatec.controlKey", 7729);
        LocalBroadcastManager.getInstance(PlayerActivity.this).sendBroadcast(intentControl);
    }

    /**
     * progress is in milliseconds, because updateSongInfo sets the seek bar's maximum to the track
     * duration. It is widened to long for the extra.
     */
    private void sendSeekCommand(int progress) {
        Intent intentControl = new Intent("com.valvatec.controlCommands");
        intentControl.putExtra("valvatec.controlKey", 2269);
        intentControl.putExtra("valvatec.SEEK_POSITION_KEY", (long) progress);
        LocalBroadcastManager.getInstance(PlayerActivity.this).sendBroadcast(intentControl);
    }

    private void sendNextCommand() {
        Intent intentControl = new Intent("com.valvatec.controlCommands");
        intentControl.putExtra("valvatec.controlKey", 229);
        LocalBroadcastManager.getInstance(PlayerActivity.this).sendBroadcast(intentControl);
    }

    private void sendPreviousCommand() {
        Intent intentControl = new Intent("com.valvatec.controlCommands");
        intentControl.putExtra("valvatec.controlKey", 7723);
        LocalBroadcastManager.getInstance(PlayerActivity.this).sendBroadcast(intentControl);
    }

    /**
     * Handles two actions, play/pause state changes and track changes. Any action other than
     * play/pause is treated as a track change.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "valvatec.action.play_pause")) {
                String isPlayingState = intent.getStringExtra("valvatec.action.PLAYPAUSE_STATE_KEY");
                // The PLAY_STATE value shows the play icon, so the button offers to resume. Any
                // other value shows the pause icon.
                if (isPlayingState.equals("valvatec.PLAY_STATE")) {
                    playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                } else {
                    playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
                }
            } else {
                // With the -1 default no list type code matches, so getTrackByType returns null
                // and updateSongInfo leaves the screen unchanged.
                int playingListKey = intent.getIntExtra("playingList", -1);
                int currentSongIndex = intent.getIntExtra("currentSongPosition", 1);
                long totalDuration = intent.getLongExtra("totalDuration", 1);
                updateSongInfo(playingListKey, currentSongIndex, totalDuration);
            }
        }
    };
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                long currentProgress = intent.getLongExtra("valvatec.CURRENT_PROGRESS_KEY", 0);
                // Progress arrives in milliseconds as a long and is narrowed to int for the seek
                // bar. This matches the int maximum set from the track length.
                updateProgress((int) currentProgress);
            }
        }
    };
    /**
     * Gives minutes and seconds only, so hours are dropped. For 125000 ms: 125 s is 2 min and 5 s,
     * giving "02:05". For 3725000 ms: 3725 s is 62 min, mod 60 gives 2, so the result is also
     * "02:05".
     */
    private String formatTime(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;

        seconds = seconds % 60;
        minutes = minutes % 60;

        return String.format(Locale.ENGLISH,"%02d:%02d", minutes, seconds);
    }

    private void updateProgress(int currentProgress) {
        seekBar.setProgress(currentProgress);
        currentPositionView.setText(formatTime(currentProgress));
    }

    /**
     * Resolves the track through DataHolder, so the named list must already hold that position.
     * Otherwise the saved, genre and playing lookups throw. The seek bar maximum becomes the
     * duration in milliseconds, cast to int.
     */
    private void updateSongInfo(int currentPlayingList, int currentTrackIndex, long totalDuration) {
        Track track = DataHolder.getInstance().getTrackByType(currentPlayingList, currentTrackIndex);
        if (track == null) {
            return;
        }
        titleView.setText(track.getTitle());
        loadArtwork(track.getImageUrl());
        totalDurationView.setText(formatTime(totalDuration));
        seekBar.setMax((int) totalDuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        titleView = findViewById(R.id.songTitle);
        artworkView = findViewById(R.id.artworkHolder);
        controllersLayout = findViewById(R.id.controllers);
        previousButton = findViewById(R.id.previous);
        playPauseButton = findViewById(R.id.playPause);
        nextButton = findViewById(R.id.next);
        currentPositionView = findViewById(R.id.currentPosition);
        totalDurationView = findViewById(R.id.totalDuration);

        seekBar = findViewById(R.id.seekBar);
        // Only the end of a drag sends a seek, so each gesture produces one command instead of one
        // per progress step.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendSeekCommand(seekBar.getProgress());
            }
        });

        Typeface font = Typeface.createFromAsset(this.getAssets(),"fonts/RalewayExtraBold.ttf");
        titleView.setTypeface(font);
        previousButton.setOnClickListener(controlClickListener);
        nextButton.setOnClickListener(controlClickListener);
        playPauseButton.setOnClickListener(controlClickListener);

        Intent intent = getIntent();
        if (intent != null) {
            // These keys differ from the ones playbackReceiver reads. Both paths feed
            // updateSongInfo the same three values, with the same defaults.
            int currentPlayingList = intent.getIntExtra("valvatec.playingListKey", -1);
            int currentTrackIndex = intent.getIntExtra("valvatec.songPositionKey", 1);
            long totalDuration = intent.getLongExtra("valvatec.SONG_TOTAL_DURATION_KEY", 1);
            updateSongInfo(currentPlayingList, currentTrackIndex, totalDuration);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("valvatec.action.play_pause");
        filter.addAction("com.valvatec.updateSongInfo");
        // Registered through the application context's LocalBroadcastManager; onDestroy
        // unregisters both receivers from that same manager.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(playbackReceiver, filter);

        IntentFilter progressFilter = new IntentFilter();
        progressFilter.addAction("valvatec.action.ACTION_PROGRESS_UPDATE");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(progressReceiver,progressFilter);
        //register receiver to intercept messages about player
        //play/pause
        //time passed
    }

    /**
     * Replaces "-large" in the track's image URL with each size suffix in turn, from "-t500x500"
     * to "-original". It uses the first result that URLUtil accepts as valid. If all five are
     * rejected, an empty string is passed to the image loader.
     */
    private void loadArtwork(String artworkUrl) {
        // try the size suffixes in order until the resulting URL is valid
        String[] types = {"-t500x500","-crop","-t300x300","-large","-original"};
        String urlToLoad;
        int index = 0;
        urlToLoad = artworkUrl.replace("-large", types[index]);
        while(!URLUtil.isValidUrl(urlToLoad)) {
            index = index+1;
            // The check runs after index is advanced. Index 4 still tries "-original", and index 5
            // ends the search with an empty URL.
            if (index + 1 > types.length) {
                //stop search
                Log.d("PlayerActivity", "NO VALID IMAGE URL FOUND!!! base URL = " + artworkUrl);
                urlToLoad = "";
                break;
            }
            urlToLoad = artworkUrl.replace("-large", types[index]);
        }
        Log.d("PlayerActivity", "Artwork URL loaded = " + urlToLoad);
        // All four listener callbacks do nothing, so load progress and failures are not acted on
        // here.
        ImageLoader.getInstance().displayImage(urlToLoad, artworkView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playbackReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(playbackReceiver);
        }
        if (progressReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);
        }
    }

}
