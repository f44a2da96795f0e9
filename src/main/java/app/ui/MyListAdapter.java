/*
 * Shows a list of saved TrackEntity rows in a RecyclerView, each with play/pause, a seek bar and a
 * buffering spinner, and keeps that state in step with PlayerService through local broadcasts. The
 * constructor registers two receivers: one sets or clears isBuffering and redraws all rows, the
 * other stores current and maximum progress and redraws only the playing row. bindTrack draws each
 * row from those shared fields and records which position is playing, while the seek bar listener
 * and row clicks send seek broadcasts and start the service. unregisterBufferReceiver has to be
 * called when the adapter is dropped, because the broadcast manager keeps both receivers, and
 * through them this adapter, registered until then.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvatec.freemusicandrei.room.TrackEntity;
import com.valvatec.freemusicfinder.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

import service.PlayerService;

public class MyListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<TrackEntity> entries;
    private ItemClickListener itemClickListener;

    /**
     * Passed unchanged to PlayerService with every play request.
     */
    private int playlistCall;
    private MyListBufferReceiver bufferReceiver;
    /**
     * Set and cleared by MyListBufferReceiver; while true the playing row shows the spinner
     * instead of the seek bar.
     */
    private boolean isBuffering = false;

    /**
     * Last progress and length reported by the service, in the same units the seek broadcast uses;
     * a max of 0 means no length is known yet and the seek bar is left untouched.
     */
    private long mCurrentProgress = 0;
    private long mMaxProgress = 0;
    /**
     * Adapter position of the playing row, or -1 before any row has been bound as playing or
     * clicked; updateProgress redraws only this row.
     */
    private int mPlayingPosition = -1;
    /**
     * True while the user drags a seek bar, so incoming progress updates don't move the thumb
     * under their finger.
     */
    private boolean mIsTrackingTouch = false;

    private MyListProgressReceiver progressReceiver;

    private Typeface lightTypeface;
    private Typeface semiBoldTypeface;

    public MyListAdapter(Context context, int playlistCall) {
        this.context = context;
        this.playlistCall = playlistCall;

        bufferReceiver = new MyListBufferReceiver();
        IntentFilter bufferFilter = new IntentFilter("serviceStartBuffering");
        bufferFilter.addAction("serviceStopBuffering");
        bufferFilter.addAction("serviceNotifyDataSetChanged");
        LocalBroadcastManager.getInstance(context).registerReceiver(bufferReceiver, bufferFilter);

        progressReceiver = new MyListProgressReceiver();
        IntentFilter progressFilter = new IntentFilter("valvatec.action.ACTION_PROGRESS_UPDATE");
        LocalBroadcastManager.getInstance(context).registerReceiver(progressReceiver, progressFilter);

        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/RalewayLight.ttf");
        semiBoldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/RalewaySemiBold.ttf");
    }

    /**
     * Asks the player, through a local broadcast carrying control key 2269, to jump to position,
     * given in the units of mMaxProgress.
     */
    private void seekTo(long position) {
        Intent controlIntent = new Intent("com.valvatec.controlCommands");
        controlIntent.putExtra("valvatec.controlKey", 2269);
        controlIntent.putExtra("valvatec.SEEK_POSITION_KEY", position);
        LocalBroadcastManager.getInstance(context).sendBroadcast(controlIntent);
    }

    /**
     * One listener shared by whichever row is playing; only the release at the end of a drag acts.
     */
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
            Log.d("MyListAdapter", "seekTo = " + doubleProgress + " getProgress = " + seekBar.getProgress() + "mMaxProgress = " + mMaxProgress);
            seekTo((long) doubleProgress);
        }
    };

    /**
     * Called for each progress broadcast. The non-null payload makes notifyItemChanged a partial
     * update that the default item animator can apply to the same holder instead of crossfading,
     * and the default payload overload of onBindViewHolder then runs bindTrack for that one row.
     */
    private void updateProgress(long currentProgress, long maxProgress) {
        Log.d("MyListAdapter", "updateSongProgressBar - currentProgress = " + currentProgress + " maxProgress = " + maxProgress + " mPlayingPosition = " + mPlayingPosition);
        mCurrentProgress = currentProgress;
        mMaxProgress = maxProgress;
        if (mPlayingPosition != -1) {
            notifyItemChanged(mPlayingPosition, new Object());
        }
    }

    /**
     * Call this when done with the adapter so buffering and progress broadcasts stop reaching it.
     */
    public void unregisterBufferReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(bufferReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(progressReceiver);
    }

    /**
     * Inflates a row_my_list_item view; the holder's constructor looks up its child views and sets
     * the fonts once per inflated view.
     */
    public MyListViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_my_list_item, parent, false);
        return new MyListViewHolder(row);
    }

    public List<TrackEntity> getEntries() {
        return entries;
    }

    /**
     * Removes the row at once, then broadcasts serviceNotifyDataSetChanged so every adapter
     * registered for that action, this one included, redraws all its rows.
     */
    public void removeItem(int position) {
        Log.d("MyListAdapter", "onItemDismiss in MyListAdapter");

        entries.remove(position);
        notifyItemRemoved(position);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("serviceNotifyDataSetChanged"));
    }

    /**
     * Moves one entry by swapping neighbours step by step, so the items in between shift by one
     * place: moving 1 to 3 in A B C D gives A C D B.
     */
    public void moveItem(int fromPosition, int toPosition) {
        Log.d("MyListAdapter", "onMove in MyListAdapter");
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(entries, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(entries, i, i - 1);
            }
        }
        // The playing row's position follows the move, so progress redraws still reach it.
        if (mPlayingPosition == fromPosition) {
            mPlayingPosition = toPosition;
        } else if (fromPosition < mPlayingPosition && mPlayingPosition <= toPosition) {
            // A playing row between the two ends shifts one place up against the move: with the
            // playing row at 2, moving 1 to 3 leaves it at 1.
            mPlayingPosition--;
        } else if (toPosition <= mPlayingPosition && mPlayingPosition < fromPosition) {
            // Moving an item upward past the playing row pushes it one place down: with the
            // playing row at 1, moving 3 to 0 leaves it at 2.
            mPlayingPosition++;
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Draws one saved track; with a null list it draws nothing, and getItemCount reports 0 in that
     * case anyway.
     */
    public void bindTrack(MyListViewHolder holder, int position) {
        if (entries == null) {
            return;
        }
        final TrackEntity track = entries.get(position);
        holder.titleView.setText(track.getTitle());
        holder.trackTimeView.setText(track.getDuration());
        holder.orderView.setText(String.valueOf(track.getOrderInList()));

        // Only the row whose video id the service reports as playing gets the pause icon and
        // either the spinner while buffering or the live seek bar; binding it outside buffering
        // also records it as mPlayingPosition so later progress updates redraw it.
        if (PlayerService.isPlaying(track.getVideoId())) {
            holder.playPauseButton.setImageResource(R.drawable.icon_pause);
            if (isBuffering) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.seekBar.setVisibility(View.INVISIBLE);
            } else {
                holder.seekBar.setVisibility(View.VISIBLE);
                if (mMaxProgress != 0 && !mIsTrackingTouch) {
                    // Maps progress onto the 0..1000 seek scale, so 30000 of 120000 gives 250.
                    // This is skipped while dragging, and before any length is known, which also
                    // avoids dividing by zero.
                    double doubleProgress = ((double) mCurrentProgress / (double) mMaxProgress) * 1000.0d;
                    Log.d("MyListAdapter", "doubleProgress = " + doubleProgress);
                    holder.seekBar.setProgress((int) doubleProgress);
                }
                holder.seekBar.setOnSeekBarChangeListener(seekBarListener);
                mPlayingPosition = position;
                Log.d("MyListAdapter", "mPlayingPosition = " + mPlayingPosition + " mCurrentProgress = " + mCurrentProgress + " mMaxProgress = " + mMaxProgress);
                holder.progressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            // A recycled row may last have shown the playing track, so its progress, listener and
            // visibility are all reset; clearing the listener stops a hidden bar from sending
            // seeks.
            holder.seekBar.setProgress(0);
            holder.seekBar.setOnSeekBarChangeListener(null);
            holder.seekBar.setVisibility(View.INVISIBLE);
            holder.playPauseButton.setImageResource(R.drawable.icon_play);
            holder.progressBar.setVisibility(View.INVISIBLE);
        }
        String imgUrl = track.getThumbnailUrl();
        // Rows with an empty URL skip loading and keep whatever image their reused view last
        // showed.
        if (!TextUtils.equals(imgUrl, "")) ImageLoader.getInstance().displayImage(imgUrl, holder.imageView);
    }

    /**
     * Keeps the caller's list itself, so removeItem and moveItem change that same list.
     */
    public void setEntries(List<TrackEntity> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (entries != null) ? entries.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTrack((MyListViewHolder) holder, position);
    }

    /**
     * Holds one row's views; fonts are set here so each inflated view gets them once, and only the
     * play/pause button takes clicks.
     */
    class MyListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        ImageView imageView;
        TextView trackTimeView;
        ImageView playPauseButton;
        ProgressBar progressBar;
        TextView orderView;
        SeekBar seekBar;

        MyListViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.titleTextView);
            titleView.setTypeface(semiBoldTypeface);
            trackTimeView = itemView.findViewById(R.id.trackTimeTextView);
            trackTimeView.setTypeface(lightTypeface);
            imageView = itemView.findViewById(R.id.listImageView);
            playPauseButton = itemView.findViewById(R.id.playPauseImageView);
            progressBar = itemView.findViewById(R.id.itemProgressBar);
            orderView = itemView.findViewById(R.id.orderInListNr);
            seekBar = itemView.findViewById(R.id.itemSeekBar);

            playPauseButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Can be NO_POSITION while the row is being removed or laid out again; the listener
            // still hears it, but no play request is sent.
            int position = getAdapterPosition();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, position);
            }

            final TrackEntity trackItem = position == RecyclerView.NO_POSITION ? null : entries.get(position);
            if (trackItem == null) {
                Log.e("MyListAdapter", "Picked track is null!");
                return;
            }
            // Starting a different row resets the shared progress to 0 so the new row doesn't
            // briefly show the old track's position.
            if (mPlayingPosition != position) {
                mCurrentProgress = 0;
                mPlayingPosition = position;
            }
            Log.d("MyListAdapter", "playPause.setOnClickListener - trackItem clicked = " + trackItem.toString() + " \nposition = " + position);
            // The same start request goes out whether the icon showed play or pause, carrying the
            // row position, playlistCall and the track's video id.
            Intent playIntent = new Intent(context, PlayerService.class);
            playIntent.putExtra("com.valvatec.track_url", position);
            playIntent.putExtra("com.valvatec.playlist.call", playlistCall);
            playIntent.putExtra("com.valvatec.video.id", trackItem.getVideoId());
            context.startService(playIntent);
        }
    }

    /**
     * Handles all three registered actions: the buffering ones set or clear isBuffering,
     * serviceNotifyDataSetChanged only logs, and every action ends in a full redraw.
     */
    class MyListBufferReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "serviceStartBuffering")) {
                Log.d("MyListAdapter", "UPDATE_START_BUFFERING");
                isBuffering = true;
            }

            if (TextUtils.equals(intent.getAction(), "serviceStopBuffering")) {
                Log.d("MyListAdapter", "UPDATE_STOP_BUFFERING");
                isBuffering = false;
            }

            if (TextUtils.equals(intent.getAction(), "serviceNotifyDataSetChanged")) {
                Log.d("MyListAdapter", "NOTIFY_DATA_CHANGED");
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Reads both progress values, defaulting to 0 when an extra is absent, which leaves
     * mMaxProgress at 0 and the seek bar unchanged.
     */
    class MyListProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                updateProgress(intent.getLongExtra("valvatec.CURRENT_PROGRESS_KEY", 0), intent.getLongExtra("valvatec.MAX_PROGRESS_KEY", 0));
            }
        }
    }

    /**
     * Optional hook called with the clicked view and adapter position before the play request is
     * built.
     */
    public interface ItemClickListener {
        void onItemClick(View v, int pos);
    }
}
