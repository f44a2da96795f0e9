/*
 * Shows the user's saved tracks from a Room-backed TrackViewModel in a RecyclerView, where rows
 * can be dragged up or down to reorder them and swiped to delete them. Each LiveData update is
 * copied into DataHolder and the adapter, and DataHolder's copy is what later swipes read entities
 * from. An ItemTouchHelper callback tracks drag state across onSelectedChanged calls, recording
 * the start position when a drag begins and the last target position in onMove. When the drag
 * ends, the new adapter order is written back to the database. A floating button toggles a hint
 * overlay that explains the gestures.
 */
package app.fragments;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.MyListAdapter;
import com.valvatec.freemusicandrei.DataHolder;
import com.valvatec.freemusicandrei.room.TrackEntity;
import com.valvatec.freemusicandrei.room.TrackViewModel;
import com.valvatec.freemusicfinder.R;

import java.util.List;

public class PlaylistFragment extends Fragment implements AdapterView.OnItemClickListener {

  private static final String TAG = "PlaylistFragment";

  private TrackViewModel trackViewModel;
  private RecyclerView recyclerView;
  private MyListAdapter tracksAdapter;
  private RecyclerView.LayoutManager layoutManager;

  /**
   * Action state from the previous onSelectedChanged call, compared with the new one to detect
   * when a drag starts and ends.
   */
  private int dragState = ItemTouchHelper.ACTION_STATE_IDLE;
  private int moveFromPosition = RecyclerView.NO_POSITION;
  private int dragStartPosition = RecyclerView.NO_POSITION;
  /**
   * Set by each onMove to the latest target, and reset to NO_POSITION after every selection
   * change. If a drag ends without any move, it is still NO_POSITION and no order is written.
   */
  private int dragEndPosition = RecyclerView.NO_POSITION;
  private int dragActionState = -1;
  private ItemTouchHelper touchHelper = null;

  private TextView emptyText;
  private Typeface typeface;
  private FloatingActionButton addButton;

  /**
   * When an item was removed/deleted/swiped from the adapter, the order of the items listed
   * above it (bigger orders than the deleted one) is lowered by one.
   */
  private void updateOrderOnDelete(int deletedPosition) {
    Log.d(TAG, "updateOrderOnDelete - deletedPosition = " + deletedPosition);
    int size = DataHolder.getInstance().getSavedTracks().size();
    if (deletedPosition > -1) {
      for (int i = deletedPosition - 1; i >= 0; i--) {
        TrackEntity entityForOrder = DataHolder.getInstance().getSavedTrack(i);
        trackViewModel.updateOrder(entityForOrder.getId(), entityForOrder.getOrderInList() - 1);
      }
    }
  }

  /**
   * When an item is dragged it must be moved inside DB as well, by changing the order of the
   * entries to match the adapter. Nothing is written when the positions are equal or invalid.
   */

  private void updateOrderOnMove(int startDragPosition, int endDragPosition) {

    // Both positions come from the drag tracking in onSelectedChanged and onMove. Equal positions
    // mean the row ended where it started.
    if (startDragPosition != endDragPosition && startDragPosition != RecyclerView.NO_POSITION
        && endDragPosition != RecyclerView.NO_POSITION) {

      boolean isItemMovedUp = startDragPosition > endDragPosition;
      Log.d(TAG, "updateOrderOnMove - mCachedStartDragPosition = "
          + startDragPosition
          + " endDragPosition = "
          + endDragPosition
          + " isItemMovedUp = "
          + isItemMovedUp);

      // The simplest way is to update the order for each song, in descending order from the item count
      // The ones order elements were not changed will get the same order anyway, the others got a new one different from before
      int order = tracksAdapter.getItemCount();
      // Every entry is rewritten from getItemCount down to 1 in current adapter order. For
      // example, if the adapter now holds C, A, B, the orders become C=3, A=2, B=1. This matches
      // the descending scheme that updateOrderOnDelete relies on.
      for (TrackEntity entityForOrder : tracksAdapter.getEntries()) {
        trackViewModel.updateOrder(entityForOrder.getId(), order);
        order--;
      }
    } else {
      Log.w(TAG,
          "Same position or invalid position, changes not applied in DB! \nstartDragPosition = "
              + startDragPosition
              + " \nendDragPosition = "
              + endDragPosition);
    }
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // dummy
  }

  public void onFragmentVisible() {
    Log.d(TAG, "fragmentBecomeVisible");
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView()");
    View rootView = inflater.inflate(R.layout.fragment_personal_playlist, container, false);
    recyclerView = rootView.findViewById(R.id.list_recycler_view);
    emptyText = rootView.findViewById(R.id.empty_list_text);

    // The Raleway font is loaded from the app assets and applied to the two hint labels of the
    // overlay.
    if (getContext().getAssets() != null) {
      typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/RalewaySemiBold.ttf");
    }
    TextView swipeText = rootView.findViewById(R.id.swipeText);
    TextView moveText = rootView.findViewById(R.id.moveText);
    swipeText.setTypeface(typeface);
    moveText.setTypeface(typeface);

    // Show explanation overlay
    final RelativeLayout hintOverlay = rootView.findViewById(R.id.hintOverlay);
    addButton = rootView.findViewById(R.id.fab);
    // Each tap flips the hint overlay between VISIBLE and GONE.
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        hintOverlay.setVisibility(
            (hintOverlay.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
      }
    });

    // Load saved tracks
    tracksAdapter = new MyListAdapter(getContext(), 382);
    trackViewModel = ViewModelProviders.of(this).get(TrackViewModel.class);
    // Observing with this fragment as the lifecycle owner delivers updates only while the fragment
    // is active.
    trackViewModel.getTracks().observe(this, new Observer<List<TrackEntity>>() {
      @Override public void onChanged(final List<TrackEntity> trackData) {
        // Update the cached copy of the tracks in the adapter.
        Log.d(TAG, "onChanged trackData = " + trackData);
        // DataHolder gets the same list as the adapter, so swipe positions map to the same
        // entities in both.
        DataHolder.getInstance().setSavedTracks(trackData);
        tracksAdapter.setEntries(trackData);
        // Only a non-null empty list shows the empty text. A null list falls through to the branch
        // that shows the recycler view.
        if (trackData != null && trackData.isEmpty()) {
          emptyText.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
        } else {
          emptyText.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
        }
      }
    });

    // Show them (fast) in a recycler view
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);
    // Adds my list divider
    DividerItemDecoration dividerItemDecoration =
        new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);
    Drawable drawable = getResources().getDrawable(R.drawable.my_list_divider);
    dividerItemDecoration.setDrawable(drawable);
    recyclerView.addItemDecoration(dividerItemDecoration);
    recyclerView.setAdapter(tracksAdapter);

    // Drag up/down to reorder, swipe to the end side to delete
    ItemTouchHelper.SimpleCallback simpleCallback =
        new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
            ItemTouchHelper.END) {
          @Override public boolean onMove(RecyclerView recyclerView,
              RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            moveFromPosition = source.getAdapterPosition();
            dragEndPosition = target.getAdapterPosition();
            Log.d(TAG, "onMove fromPosition = "
                + moveFromPosition
                + " endDragPosition = "
                + dragEndPosition);
            // Returning true makes ItemTouchHelper treat the move as applied. The adapter is
            // reordered at once, while the database is updated only when the drag ends.
            tracksAdapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
          }

          @Override public void onMoved(RecyclerView recyclerView,
              RecyclerView.ViewHolder source, int fromPos, RecyclerView.ViewHolder target, int toPos,
              int x, int y) {
            Log.d(TAG, "onMoved - fromPos = " + fromPos + " toPos = " + toPos);
            super.onMoved(recyclerView, source, fromPos, target, toPos, x, y);
          }

          @Override public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            Log.d(TAG, "onSelectedChanged - actionState = "
                + actionState
                + " position = "
                + ((viewHolder != null) ? viewHolder.getAdapterPosition() : null));
            dragActionState = actionState;

            // started dragging
            if (dragState == ItemTouchHelper.ACTION_STATE_IDLE
                && dragActionState == ItemTouchHelper.ACTION_STATE_DRAG) {
              dragStartPosition = (viewHolder != null) ? viewHolder.getAdapterPosition() : RecyclerView.NO_POSITION;
              Log.d(TAG, "drag started - mCachedStartDragPosition = " + dragStartPosition);
            }
            // ended dragging
            if (dragState == ItemTouchHelper.ACTION_STATE_DRAG
                && actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
              Log.d(TAG, "drag ended - mCachedStartDragPosition = " + dragStartPosition);
              updateOrderOnMove(dragStartPosition, dragEndPosition);
            }

            moveFromPosition = RecyclerView.NO_POSITION;
            dragEndPosition = RecyclerView.NO_POSITION;
            // Stored as the previous state for the next call's start and end checks.
            dragState = actionState;

            super.onSelectedChanged(viewHolder, actionState);
          }

          @Override
          public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            int swipedPosition = viewHolder.getAdapterPosition();
            if (swipedPosition != RecyclerView.NO_POSITION) {
              // The entity is looked up in DataHolder's saved list, using the same position as the
              // adapter, and is deleted before the orders above it are shifted down.
              trackViewModel.delete(DataHolder.getInstance().getSavedTrack(swipedPosition));
              updateOrderOnDelete(swipedPosition);
            } else {
              Log.e(TAG, "swipedPosition is -1, change not commit in DB!");
            }

            // The row is taken out of the adapter right away rather than waiting for the next
            // LiveData update.
            tracksAdapter.removeItem(swipedPosition);
            Log.d(TAG, "onSwiped - position" + swipedPosition);
          }
        };
    touchHelper = new ItemTouchHelper(simpleCallback);
    touchHelper.attachToRecyclerView(recyclerView);

    return rootView;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // The adapter is made with each view, so it is released with it.
    tracksAdapter.unregisterBufferReceiver();
  }
}
