/*
 * Robolectric tests of My list: saving search results, dragging and swiping rows, the empty text
 * and the hint button. Persistence is checked with a simulated process restart. Each test runs
 * StandIn.start(), then a restart that drops the database singleton and the cached view model
 * factory, then a launch that waits for the saved list to load and shows page 0. Gestures are
 * driven by calling the ItemTouchHelper callback directly, not by touch events.
 */
package com.valvatec.freemusicandrei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ViewModelProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatec.freemusicandrei.room.TrackDataRoomDatabase;
import com.valvatec.freemusicfinder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.StandIn;
import testutil.Host;

/** Saving rows to My list, and its drag, swipe, empty text and hint. */
@RunWith(RobolectricTestRunner.class)
public class MyListTest {
    private MainActivity activity;
    private RecyclerView myList;

    @Before
    public void start() throws Exception {
        StandIn.start();
        // Runs before the first launch too, so a database left open by an earlier test isn't
        // reused.
        restart();
        // The view model factory keeps the first test's application, and with it its database.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        launch();
    }

    @After
    public void stop() {
        Host.closeAll();
    }

    /** Ends the app and closes the database as a process end would, so the next use opens it again. */
    private static void restart() throws Exception {
        Host.closeAll();
        // Reaches the private static instance by reflection; closing it and setting it to null
        // makes the next use build a new database from what was stored.
        Field instance = TrackDataRoomDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        TrackDataRoomDatabase database = (TrackDataRoomDatabase) instance.get(null);
        if (database != null) {
            database.close();
        }
        instance.set(null, null);
    }

    private void launch() throws Exception {
        activity = Host.launch(MainActivity.class, null);
        myList = activity.findViewById(R.id.list_recycler_view);
        // The saved list loads asynchronously; rows can't be read until DataHolder holds it and
        // the adapter is set.
        Host.waitFor(() -> DataHolder.getInstance().getSavedTracks() != null && myList.getAdapter() != null);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        Host.run(Duration.ofSeconds(2));
    }

    private ImageView save(ListView list, int position) {
        // Builds a fresh row view from the adapter and clicks its save button, so the list doesn't
        // need to lay that row out.
        ImageView saveButton = list.getAdapter().getView(position, null, list).findViewById(R.id.saveToMyList);
        saveButton.performClick();
        return saveButton;
    }

    private void waitForRows(final int count) throws Exception {
        // Waits for the count, then half a second more so the new rows are bound and
        // findViewHolderForAdapterPosition can find them.
        Host.waitFor(() -> myList.getAdapter().getItemCount() == count);
        Host.run(Duration.ofMillis(500));
    }

    private String row(int position, int id) {
        // findViewHolderForAdapterPosition is null for a row not laid out, so callers wait first.
        View row = myList.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The drag and swipe callback that PlaylistFragment hands to My list's ItemTouchHelper. */
    static ItemTouchHelper.Callback gestures(RecyclerView myList) throws Exception {
        // ItemTouchHelper attaches itself as an item decoration, so the first one found is My
        // list's, and its private mCallback is the callback under test.
        for (int i = 0; i < myList.getItemDecorationCount(); i++) {
            if (myList.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(myList.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("No ItemTouchHelper on My list");
    }

    private void saveThree() throws Exception {
        // Saves the first three pop results one at a time, waiting after each, so they get order
        // numbers 1, 2 and 3.
        ListView results = YouTubeJobsTest.search(activity, "pop", R.id.searchButton);
        save(results, 0);
        waitForRows(1);
        save(results, 1);
        waitForRows(2);
        save(results, 2);
        waitForRows(3);
    }

    @Test
    public void savedRowsAppearNewestFirstAndASecondSaveOnlyToasts() throws Exception {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list_text).getVisibility());
        ListView results = YouTubeJobsTest.search(activity, "pop", R.id.searchButton);
        ImageView saved = save(results, 0);
        // The save button shows the highlighted icon at once, before the row appears in My list.
        assertEquals(activity.getDrawable(R.drawable.icon_list_add_highlighted).getConstantState(),
                saved.getDrawable().getConstantState());
        waitForRows(1);
        assertEquals(View.GONE, activity.findViewById(R.id.empty_list_text).getVisibility());
        save(results, 1);
        waitForRows(2);
        // Newest first: the first save has order 1 but sits at row 1, and the second has order 2
        // at row 0.
        assertEquals("Summer Lights", row(1, R.id.titleTextView));
        assertEquals("1", row(1, R.id.orderInListNr));
        assertEquals("Floor Fever", row(0, R.id.titleTextView));
        assertEquals("2", row(0, R.id.orderInListNr));
        assertEquals("03:15", row(0, R.id.trackTimeTextView));

        // Saving a result already in the list only shows a toast; after a second's run the count
        // is still 2.
        save(results, 0);
        assertEquals(activity.getString(R.string.already_in_my_list_message), ShadowToast.getTextOfLatestToast());
        Host.run(Duration.ofSeconds(1));
        assertEquals(2, myList.getAdapter().getItemCount());
    }

    @Test
    public void aDragWritesTheNewOrderThatHoldsAfterARestart() throws Exception {
        saveThree();
        ItemTouchHelper.Callback callback = gestures(myList);
        RecyclerView.ViewHolder top = myList.findViewHolderForAdapterPosition(0);
        // Select, move row 0 over row 1, then go idle: the steps of a real drag, which the test
        // comment below says leads to the writes.
        callback.onSelectedChanged(top, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(myList, top, myList.findViewHolderForAdapterPosition(1));
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        // The writes are done once the list comes back from the database in its new order.
        Host.waitFor(() -> DataHolder.getInstance().getSavedTracks().get(0).getOrderInList() == 3
                && DataHolder.getInstance().getSavedTracks().get(0).getTitle().equals("Floor Fever")
                && DataHolder.getInstance().getSavedTracks().get(1).getOrderInList() == 2);

        // After a restart the rows come from the database. Before the drag they read Paper Hearts
        // 3, Floor Fever 2, Summer Lights 1; swapping the top two swaps their numbers, so Floor
        // Fever now holds 3 and Paper Hearts 2.
        restart();
        launch();
        waitForRows(3);
        assertEquals("Floor Fever", row(0, R.id.titleTextView));
        assertEquals("Paper Hearts", row(1, R.id.titleTextView));
        assertEquals("2", row(1, R.id.orderInListNr));
        assertEquals("Summer Lights", row(2, R.id.titleTextView));
    }

    @Test
    public void aSwipeDeletesTheRowAndRenumbersTheRowsAbove() throws Exception {
        saveThree();
        RecyclerView.ViewHolder swiped = myList.findViewHolderForAdapterPosition(1);
        // Swiping row 1 removes Floor Fever, which had order 2. Paper Hearts above it goes from 3
        // to 2 and Summer Lights keeps 1, leaving no gap in the numbers.
        gestures(myList).onSwiped(swiped, ItemTouchHelper.END);
        // A tap on the row going out has no position, and plays nothing.
        swiped.itemView.findViewById(R.id.playPauseImageView).performClick();
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        waitForRows(2);
        // The row count drops before the renumbering arrives, so the test waits for the new order
        // separately.
        Host.waitFor(() -> DataHolder.getInstance().getSavedTracks().get(0).getOrderInList() == 2);
        Host.run(Duration.ofMillis(500));
        assertEquals("Paper Hearts", row(0, R.id.titleTextView));
        assertEquals("2", row(0, R.id.orderInListNr));
        assertEquals("Summer Lights", row(1, R.id.titleTextView));
        assertEquals("1", row(1, R.id.orderInListNr));

        restart();
        launch();
        // The restart shows that both the removal and the renumbering were stored.
        waitForRows(2);
        assertEquals("Paper Hearts", row(0, R.id.titleTextView));
    }

    @Test
    public void theButtonShowsAndHidesTheHint() {
        View hint = activity.findViewById(R.id.hintOverlay);
        // One button toggles the hint: the first tap shows it, and the second hides it with GONE.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, hint.getVisibility());
        activity.findViewById(R.id.fab).performClick();
        assertEquals(View.GONE, hint.getVisibility());
    }
}
