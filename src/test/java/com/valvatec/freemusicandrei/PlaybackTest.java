/*
 * Drives playback from list rows and from the player screen under Robolectric. A tap on a row's
 * button only queues a service start, which runStartedService hands to a single PlayerService
 * built on its first call. Host.waitFor then runs the main looper until the row or a broadcast
 * shows the expected state. onBroadcast registers one-shot local receivers, and what they read
 * goes into the shared seen list that the tests wait on by size. state and icon turn a row into a
 * short string such as "spinner pause", so one assertion compares a whole row.
 */
package com.valvatec.freemusicandrei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.valvatec.freemusicandrei.player.MusicPlayer;
import com.valvatec.freemusicfinder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ui.ResultsListAdapter;
import service.PlayerService;
import standin.StandIn;
import testutil.Host;

/**
 * Playing rows through PlayerService. Under Robolectric the player takes a track's audio at once,
 * so what a row shows while its track plays is read in the broadcasts that bring it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private MainActivity activity;
    /**
     * Built on the first runStartedService call and reused after it, so each later command reaches
     * the same service; it stays null if a test never starts one, which endPlayback accepts.
     */
    private ServiceController<PlayerService> service;
    /**
     * Holds the row states and texts read inside broadcast receivers, in the order the broadcasts
     * arrive; tests wait for its size to grow and read entries by index.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void start() throws Exception {
        StandIn.start();
        // Pauses frames and waits for My list to load before returning, so a row's save icon can
        // be read at once.
        activity = Host.launchForPlayback();
        // Lets the main looper run two seconds of posted work before the test begins.
        Host.run(Duration.ofSeconds(2));
    }

    @After
    public void stop() {
        // Destroys the service if one was built, releases the shared player and closes the
        // screens, so the next test starts with none of them.
        Host.endPlayback(service);
    }

    /** Does what the OS does with the intent a row's button started. */
    private void runStartedService() {
        // Takes the oldest queued service start and removes it, so each call must follow exactly
        // one tap that started the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) {
            // Only the first call creates the service; later calls reuse it, so its state carries
            // across commands as with a running service.
            service = Robolectric.buildService(PlayerService.class, started).create();
        }
        // Delivers the intent through onStartCommand with flags 0 and start id 1.
        service.withIntent(started).startCommand(0, 1);
    }

    /**
     * The receiver unregisters itself on its first broadcast and then runs then, so a later
     * broadcast of the same action runs nothing; it runs on the main looper, inside a Host.waitFor
     * or Host.run step.
     */
    private void onBroadcast(String action, final Runnable then) {
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                then.run();
            }
        }, new IntentFilter(action));
    }

    /**
     * Joins which of the spinner and the given seek bar are visible with the button's icon:
     * spinner shown, seek bar hidden and pause icon give "spinner pause"; both hidden with the
     * play icon give " play". The seek bar id is a parameter because result rows and My list rows
     * use different ones.
     */
    private static String state(View row, int seekBarId) {
        return (row.findViewById(R.id.itemProgressBar).getVisibility() == View.VISIBLE ? "spinner" : "")
                + (row.findViewById(seekBarId).getVisibility() == View.VISIBLE ? "seekbar" : "")
                + icon(row.findViewById(R.id.playPauseImageView), R.drawable.icon_pause);
    }

    /** " pause" when the button shows the given pause icon, else " play". */
    private static String icon(ImageView button, int pauseIcon) {
        // Compares constant states because each drawable loaded from a resource is a new object,
        // while drawables from the same resource share one constant state.
        return button.getDrawable().getConstantState()
                == activity().getDrawable(pauseIcon).getConstantState() ? " pause" : " play";
    }

    private static Context activity() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void aResultsRowPlaysSeeksPausesAndResumes() throws Exception {
        // Rows are built afresh with getView on each read, so they show the adapter's current data
        // rather than a stale view.
        final ListView list = YouTubeJobsTest.search(activity, "pop", R.id.searchButton);
        list.getAdapter().getView(0, null, list).findViewById(R.id.playPauseImageView).performClick();
        runStartedService();
        // While buffering, the row shows the spinner and already the pause icon.
        Host.waitFor(() -> state(list.getAdapter().getView(0, null, list), R.id.itemRowSeekBar).equals("spinner pause"));

        // Registered before the first progress tick can arrive, since the looper only runs inside
        // waitFor; at that tick the handler records the row, drags its seek bar to 500 and taps
        // pause.
        onBroadcast("valvatec.action.ACTION_PROGRESS_UPDATE", () -> {
            View row = list.getAdapter().getView(0, null, list);
            seen.add(state(row, R.id.itemRowSeekBar));
            SeekBar bar = row.findViewById(R.id.itemRowSeekBar);
            // Calling the listener's start and stop around setProgress makes the row see a user
            // drag rather than a progress update.
            SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(bar);
            bar.setProgress(500);
            drag.onStopTrackingTouch(bar);
            // The same button again pauses.
            row.findViewById(R.id.playPauseImageView).performClick();
            runStartedService();
        });
        Host.waitFor(() -> !seen.isEmpty());
        // By the first tick the spinner has gone and the seek bar is visible next to the pause
        // icon.
        assertEquals("seekbar pause", seen.get(0));
        final MusicPlayer player = MusicPlayer.getInstance(activity);
        // After the drag to 500 the player is expected to settle at position 2500.
        Host.waitFor(() -> player.getPosition() == 2500);
        assertFalse(PlayerService.isPlaying("aQ3mPz81LkA"));
        // Once paused, the row shows neither spinner nor seek bar, only the play icon.
        assertEquals(" play", state(list.getAdapter().getView(0, null, list), R.id.itemRowSeekBar));

        // The resume is read when the service broadcasts its play/pause change; the row should
        // then show the seek bar again with pause.
        onBroadcast("valvatec.action.play_pause", () -> seen.add(state(list.getAdapter().getView(0, null, list), R.id.itemRowSeekBar)));
        list.getAdapter().getView(0, null, list).findViewById(R.id.playPauseImageView).performClick();
        runStartedService();
        Host.waitFor(() -> seen.size() == 2);
        assertEquals("seekbar pause", seen.get(1));
    }

    @Test
    public void aMyListRowPlaysAndItsProgressFollowsItWhenDragged() throws Exception {
        ListView results = YouTubeJobsTest.search(activity, "jazz", R.id.searchButton);
        final android.support.v7.widget.RecyclerView myList = activity.findViewById(R.id.list_recycler_view);
        // Taken before saving, since My list may already hold tracks.
        final int saved = myList.getAdapter().getItemCount();
        // Saving result 1 and then result 0, waiting for each to appear, adds two rows in a known
        // order.
        results.getAdapter().getView(1, null, results).findViewById(R.id.saveToMyList).performClick();
        Host.waitFor(() -> myList.getAdapter().getItemCount() == saved + 1);
        results.getAdapter().getView(0, null, results).findViewById(R.id.saveToMyList).performClick();
        Host.waitFor(() -> myList.getAdapter().getItemCount() == saved + 2);
        final android.support.v7.widget.RecyclerView.Adapter adapter = myList.getAdapter();
        // Binds a new holder to adapter position 0 on every call, so the state read reflects the
        // adapter's data for that position and not a recycled on-screen view.
        final java.util.function.Supplier<View> row = () -> {
            android.support.v7.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(myList, 0);
            adapter.bindViewHolder(holder, 0);
            return holder.itemView;
        };
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        // A second of looper time lays out page 0, so findViewHolderForAdapterPosition has holders
        // to return.
        Host.run(Duration.ofSeconds(1));
        myList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.playPauseImageView).performClick();
        runStartedService();
        Host.waitFor(() -> state(row.get(), R.id.itemSeekBar).equals("spinner pause"));
        onBroadcast("serviceStopBuffering", () -> {
            seen.add(state(row.get(), R.id.itemSeekBar));
            // Pausing when buffering ends keeps the short track from finishing while the test
            // drags.
            MusicPlayer.getInstance(activity).pause();
        });
        // Both holders must exist, because the drag below moves the row at position 0 onto
        // position 1.
        Host.waitFor(() -> !seen.isEmpty() && myList.findViewHolderForAdapterPosition(0) != null
                && myList.findViewHolderForAdapterPosition(1) != null);
        assertEquals("seekbar pause", seen.get(0));

        // The user drags the playing row one place down and holds it there: the next progress
        // tick redraws that row where it now stands.
        ItemTouchHelper.Callback drag = MyListTest.gestures(myList);
        android.support.v7.widget.RecyclerView.ViewHolder playing = myList.findViewHolderForAdapterPosition(0);
        // Selecting and then moving without releasing leaves the row held at position 1 while the
        // drag goes on.
        drag.onSelectedChanged(playing, ItemTouchHelper.ACTION_STATE_DRAG);
        drag.onMove(myList, playing, myList.findViewHolderForAdapterPosition(1));
        final List<Integer> redrawn = new ArrayList<>();
        // Registered after the move, so only changes notified from then on, such as the progress
        // redraw, are recorded.
        adapter.registerAdapterDataObserver(new android.support.v7.widget.RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                redrawn.add(positionStart);
            }
        });
        Host.waitFor(() -> !redrawn.isEmpty());
        // The first redraw is at position 1, where the row stands after the move, not position 0
        // where it started.
        assertEquals(Integer.valueOf(1), redrawn.get(0));
    }

    @Test
    public void theScreenFromTheNotificationShowsTheTrackAndDrivesTheService() throws Exception {
        ListView list = YouTubeJobsTest.search(activity, "pop", R.id.searchButton);
        list.getAdapter().getView(1, null, list).findViewById(R.id.playPauseImageView).performClick();
        runStartedService();
        // Pausing at the song-info broadcast holds the track, five seconds long by the duration
        // asserted below, before it can end.
        onBroadcast("com.valvatec.updateSongInfo", () -> MusicPlayer.getInstance(activity).pause());
        // Playing puts the service in the foreground; its notification's content intent is what a
        // tap on it would open.
        Host.waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        // The PendingIntent's saved intent is launched as the player screen, as a tap on the
        // notification would do.
        Intent open = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        final PlayerActivity screen = Host.launch(PlayerActivity.class, open);
        final android.widget.TextView title = screen.findViewById(R.id.songTitle);
        assertEquals("Floor Fever", title.getText().toString());
        assertEquals("00:05", ((android.widget.TextView) screen.findViewById(R.id.totalDuration)).getText().toString());

        final ImageView playPause = screen.findViewById(R.id.playPause);
        // The new track plays, so the button shows pause once the service says so.
        assertEquals("Paper Hearts pause", tapAndRead(screen.findViewById(R.id.next), "valvatec.action.play_pause",
                () -> title.getText() + icon(playPause, android.R.drawable.ic_media_pause)));
        // Previous returns to the first track, read when the song-info broadcast arrives.
        assertEquals("Floor Fever", tapAndRead(screen.findViewById(R.id.previous), "com.valvatec.updateSongInfo",
                () -> title.getText().toString()));

        // Two taps on play/pause: the icon read at each broadcast shows play after the first and
        // pause after the second.
        assertEquals(" play", tapAndRead(playPause, "valvatec.action.play_pause", () -> icon(playPause, android.R.drawable.ic_media_pause)));
        assertEquals(" pause", tapAndRead(playPause, "valvatec.action.play_pause", () -> icon(playPause, android.R.drawable.ic_media_pause)));
    }

    /**
     * Taps the button and gives what read says when the broadcast the tap causes arrives; the
     * player is then held, so the short track doesn't move on while the test looks.
     */
    private String tapAndRead(View button, String action, final java.util.function.Supplier<String> read)
            throws Exception {
        // Index of the entry this call will add, since seen may already hold earlier reads of the
        // same test.
        final int before = seen.size();
        onBroadcast(action, () -> {
            seen.add(read.get());
            MusicPlayer.getInstance(activity).pause();
        });
        button.performClick();
        // One more entry means this call's broadcast has arrived and been read.
        Host.waitFor(() -> seen.size() == before + 1);
        return seen.get(before);
    }

    @Test
    public void aRefusedVideoEndsTheBufferingAndLeavesTheRowOnPlay() throws Exception {
        // Replaces the playing list with one track whose video id the test expects the service to
        // refuse.
        DataHolder.getInstance().setPlayingList(new ArrayList<>(Collections.singletonList(
                new Track("Gone", "03:00", "", "", "Nobody", "", "", "", "", "zzzzzzzzzzz"))));
        // A results adapter over that list is set on the Find list directly, without a search.
        final ResultsListAdapter adapter = new ResultsListAdapter(activity, 332, DataHolder.getInstance().getPlayingList());
        final ListView list = activity.findViewById(R.id.findListView);
        list.setAdapter(adapter);
        adapter.getView(0, null, list).findViewById(R.id.playPauseImageView).performClick();
        runStartedService();
        Host.waitFor(() -> state(adapter.getView(0, null, list), R.id.itemRowSeekBar).equals("spinner pause"));
        // The service stops counting the track as playing once the refusal arrives.
        Host.waitFor(() -> !PlayerService.isPlaying("zzzzzzzzzzz"));
        // A further 100 ms lets the row's redraw, posted after that, run.
        Host.run(Duration.ofMillis(100));
        assertEquals(" play", state(adapter.getView(0, null, list), R.id.itemRowSeekBar));
    }
}
