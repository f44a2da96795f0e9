/*
 * Shows a list of Track rows, each with play/pause, a save-to-list button, a seek bar and a
 * buffering spinner. The constructor registers receivers for buffering and progress broadcasts,
 * and each update redraws the whole list through notifyDataSetChanged. getView binds every row
 * from the track list and the shared progress fields, and attaches click handlers that either
 * start PlayerService or insert a TrackEntity through an activity-scoped TrackViewModel.
 * unregisterBufferReceiver has to be called when the adapter is no longer used, so that the
 * broadcast manager lets go of both receivers.
 */
package app.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valvatec.freemusicandrei.DataHolder;
import com.valvatec.freemusicandrei.Track;
import com.valvatec.freemusicandrei.room.TrackEntity;
import com.valvatec.freemusicandrei.room.TrackViewModel;
import com.valvatec.freemusicfinder.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import service.PlayerService;

public class ResultsListAdapter extends BaseAdapter {

    Context context;
    List<Track> tracks;
    /**
     * Selects which DataHolder list a play click reads from: 322, 332 or 3257; with any other
     * value, play clicks only log an error.
     */
    private int playlistCall;

    private Typeface lightTypeface;
    private Typeface semiBoldTypeface;
    private ResultsBufferReceiver bufferReceiver;
    /**
     * Set and cleared by ResultsBufferReceiver; while true the playing row shows the spinner
     * instead of the seek bar.
     */
    private boolean isBuffering = false;

    private long mCurrentProgress = 0;
    /**
     * A maximum of 0 means no length has been reported yet, so the seek bar is not moved.
     */
    private long mMaxProgress = 0;
    /**
     * Position of the row last bound as playing or clicked, or -1; once set, every progress
     * broadcast redraws the whole list.
     */
    private int mPlayingPosition = -1;
    /**
     * True during a seek bar drag so that progress redraws leave the thumb alone.
     */
    private boolean mIsTrackingTouch = false;

    private TrackViewModel viewModel;

    private ResultsProgressReceiver progressReceiver;

    public ResultsListAdapter(FragmentActivity context, int playlistCall, List<Track> tracks) {
        this.tracks = tracks;
        this.context = context;
        this.playlistCall = playlistCall;
        lightTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/RalewayLight.ttf");
        semiBoldTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/RalewaySemiBold.ttf");

        bufferReceiver = new ResultsBufferReceiver();
        IntentFilter bufferFilter = new IntentFilter("serviceStartBuffering");
        bufferFilter.addAction("serviceStopBuffering");
        bufferFilter.addAction("serviceNotifyDataSetChanged");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(bufferReceiver, bufferFilter);

        // Scoped to the activity, so other components of that activity that ask for TrackViewModel
        // get this same instance.
        viewModel = ViewModelProviders.of(context).get(TrackViewModel.class);

        progressReceiver = new ResultsProgressReceiver();
        IntentFilter progressFilter = new IntentFilter("valvatec.action.ACTION_PROGRESS_UPDATE");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(progressReceiver, progressFilter);
    }

    /**
     * Broadcasts control key 2269 with the target position, given in the units of mMaxProgress,
     * for the player to seek to.
     */
    private void seekTo(long position) {
        Intent controlIntent = new Intent("com.valvatec.controlCommands");
        controlIntent.putExtra("valvatec.controlKey", 2269);
        controlIntent.putExtra("valvatec.SEEK_POSITION_KEY", position);
        LocalBroadcastManager.getInstance(context).sendBroadcast(controlIntent);
    }

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTrackingTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsTrackingTouch = false;
            // The seek bar works on a 0..1000 scale of the track length
            double doubleProgress = (double) mMaxProgress * ((double) seekBar.getProgress() / 1000.0d);
            mCurrentProgress = (int) doubleProgress;
            Log.d("AdapterResultsList", "seekTo = " + doubleProgress + " getProgress = " + seekBar.getProgress() + "mMaxProgress = " + mMaxProgress);
            seekTo((long) doubleProgress);
        }
    };

    /**
     * Stores the values from each progress broadcast; nothing is redrawn until some row has been
     * marked playing, and after that each broadcast rebinds every visible row.
     */
    private void updateProgress(long currentProgress, long maxProgress) {
        Log.d("AdapterResultsList", "updateSongProgressBar - currentProgress = " + currentProgress + " maxProgress = " + maxProgress + " mPlayingPosition = " + mPlayingPosition);
        mCurrentProgress = currentProgress;
        mMaxProgress = maxProgress;
        if (mPlayingPosition != -1) {
            notifyDataSetChanged();
        }
    }

    /**
     * Call this when done with the adapter so buffering and progress broadcasts stop reaching it.
     */
    public void unregisterBufferReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(bufferReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(progressReceiver);
    }

    @Override
    public int getCount() {
        // Reads the list passed to the constructor on every call, so the caller's changes appear
        // after the next notifyDataSetChanged.
        return tracks.size();
    }

    @Override
    public Object getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled view is offered; the holder stored in its tag saves
            // repeated findViewById calls, and fonts are set just once per view.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_results_list, parent, false);
            final ResultsViewHolder viewHolder = new ResultsViewHolder();
            viewHolder.titleView = convertView.findViewById(R.id.titleTextView);
            viewHolder.titleView.setTypeface(semiBoldTypeface);
            viewHolder.userNameView = convertView.findViewById(R.id.userNameTextView);
            viewHolder.userNameView.setTypeface(lightTypeface);
            viewHolder.imageView = convertView.findViewById(R.id.listImageView);
            viewHolder.trackTimeView = convertView.findViewById(R.id.trackTimeTextView);
            viewHolder.trackTimeView.setTypeface(lightTypeface);
            viewHolder.playPauseButton = convertView.findViewById(R.id.playPauseImageView);
            viewHolder.progressBar = convertView.findViewById(R.id.itemProgressBar);
            viewHolder.saveButton = convertView.findViewById(R.id.saveToMyList);
            viewHolder.seekBar = convertView.findViewById(R.id.itemRowSeekBar);

            convertView.setTag(viewHolder);
        }
        final ResultsViewHolder holder = (ResultsViewHolder) convertView.getTag();
        final Track track = tracks.get(position);
        holder.titleView.setText(track.getTitle());
        holder.userNameView.setText(track.getUserName());
        // A new listener is attached on each bind so it captures this row's position; it fetches
        // the track again from DataHolder rather than from tracks, picking the source by
        // playlistCall.
        holder.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Track trackItem = null;
                if (playlistCall == 322) {
                    trackItem = DataHolder.getInstance().getSearchTrack(position);
                } else if (playlistCall == 332) {
                    trackItem = DataHolder.getInstance().getPlayingTrack(position);
                } else if (playlistCall == 3257) {
                    trackItem = DataHolder.getInstance().getGenreTrack(position);
                }
                if (trackItem == null) {
                    Log.e("AdapterResultsList", "Picked track is null!");
                    return;
                }
                // Clicking a different row resets the shared progress so it starts from 0.
                if (mPlayingPosition != position) {
                    mCurrentProgress = 0;
                    mPlayingPosition = position;
                }
                Log.d("AdapterResultsList", "playPause.setOnClickListener - trackItem clicked = " + trackItem.toString() + " \nposition = " + position);
                // The same start request goes out whether the row showed play or pause, carrying
                // position, playlistCall and video id.
                Intent playIntent = new Intent(context, PlayerService.class);
                playIntent.putExtra("com.valvatec.track_url", position);
                playIntent.putExtra("com.valvatec.playlist.call", playlistCall);
                playIntent.putExtra("com.valvatec.video.id", trackItem.getVideoId());
                context.startService(playIntent);
            }
        });
        // Only rows whose video id the service reports as playing show pause, with either the
        // spinner while buffering or the live seek bar; binding such a row outside buffering also
        // sets mPlayingPosition.
        if (PlayerService.isPlaying(track.getVideoId())) {
            holder.playPauseButton.setImageResource(R.drawable.icon_pause);
            if (isBuffering) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.seekBar.setVisibility(View.INVISIBLE);
            } else {
                holder.seekBar.setVisibility(View.VISIBLE);
                if (mMaxProgress != 0 && !mIsTrackingTouch) {
                    // Converts to the 0..1000 scale, so 45000 of 180000 gives 250; skipped while
                    // dragging or while the length is 0.
                    double doubleProgress = ((double) mCurrentProgress / (double) mMaxProgress) * 1000.0d;
                    Log.d("AdapterResultsList", "doubleProgress = " + doubleProgress);
                    holder.seekBar.setProgress((int) doubleProgress);
                }
                holder.seekBar.setOnSeekBarChangeListener(seekBarListener);
                mPlayingPosition = position;
                Log.d("AdapterResultsList", "mPlayingPosition = " + mPlayingPosition + " mCurrentProgress = " + mCurrentProgress + " mMaxProgress = " + mMaxProgress);
                holder.progressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            // Reused views may still hold a playing row's state, so everything is reset, and the
            // listener is removed so that a hidden bar cannot seek.
            holder.seekBar.setProgress(0);
            holder.seekBar.setOnSeekBarChangeListener(null);
            holder.seekBar.setVisibility(View.INVISIBLE);
            holder.playPauseButton.setImageResource(R.drawable.icon_play);
            holder.progressBar.setVisibility(View.INVISIBLE);
        }

        // The save icon shows DataHolder's saved state as it was at bind time.
        if (DataHolder.getInstance().isSaved(track.getVideoId())) {
            holder.saveButton.setImageResource(R.drawable.icon_list_add_highlighted);
        } else {
            holder.saveButton.setImageResource(R.drawable.icon_list_add);
        }
        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at click time, since the saved state can change after the row was
                // bound.
                if (!DataHolder.getInstance().isSaved(track.getVideoId())) {
                    int orderInList = 0;
                    if(DataHolder.getInstance().getSavedTracks()!=null) {
                        // The new entry goes after the saved tracks, so with 4 saved its order is
                        // 5; if DataHolder has no saved list yet, the order is 0.
                        orderInList = (DataHolder.getInstance().getSavedTracks().size() + 1);
                    }
                    // Highlighted before the insert so the row shows the change at once; the
                    // insert itself runs through the view model.
                    holder.saveButton.setImageResource(R.drawable.icon_list_add_highlighted);
                    Log.d("AdapterResultsList", "saveToMyList - title = (" + track.getTitle() + ") orderInList = " + orderInList);
                    viewModel.insert(new TrackEntity(track.getVideoId(), track.getTitle(), track.getImageUrl(), track.getTrackTime(), orderInList));
                } else {
                    // An already saved track is not inserted again; a short toast shows instead.
                    Toast.makeText(context, context.getResources().getString(R.string.already_in_my_list_message), Toast.LENGTH_SHORT).show();
                }
            }
        });
        holder.trackTimeView.setText(track.getTrackTime());
        String imageUrl = track.getImageUrl();
        // An empty image URL skips loading and leaves the reused view's last image.
        if (!TextUtils.equals(imageUrl, "")) ImageLoader.getInstance().displayImage(imageUrl, holder.imageView);

        return convertView;
    }

    /**
     * Sets or clears isBuffering for the two buffering actions, only logs for
     * serviceNotifyDataSetChanged, and redraws all rows for each of the three.
     */
    class ResultsBufferReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "serviceStartBuffering")) {
                Log.d("Adapter", "UPDATE_START_BUFFERING");
                isBuffering = true;
            }

            if (TextUtils.equals(intent.getAction(), "serviceStopBuffering")) {
                Log.d("Adapter", "UPDATE_STOP_BUFFERING");
                isBuffering = false;
            }

            if (TextUtils.equals(intent.getAction(), "serviceNotifyDataSetChanged")) {
                Log.d("Adapter", "NOTIFY_DATA_CHANGED");
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Progress extras default to 0 when missing, and a max of 0 leaves the seek bar where it is.
     */
    class ResultsProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                updateProgress(intent.getLongExtra("valvatec.CURRENT_PROGRESS_KEY", 0), intent.getLongExtra("valvatec.MAX_PROGRESS_KEY", 0));
            }

        }
    }

    /**
     * Kept in each row's tag so getView reuses the child views it already looked up.
     */
    static class ResultsViewHolder {
        TextView titleView;
        TextView userNameView;
        ImageView imageView;
        TextView trackTimeView;
        ImageButton playPauseButton;
        ProgressBar progressBar;
        ImageView saveButton;
        SeekBar seekBar;
    }
}
