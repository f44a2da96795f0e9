/*
 * Exercises the main screen's Find, Explore and Trends pages against StandIn's catalogue, checking
 * rows, durations, warnings and interstitial counts. search types a query, sends it and waits
 * until the Find list's adapter is replaced; PlaybackTest uses it too. Each test launches the
 * screen through Host and closes every screen in stop, and some then check that closing left no
 * local receivers behind. One test holds the app's AsyncTasks behind a latch so their loads end
 * after the screens have closed.
 */
package com.valvatec.freemusicandrei;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.valvatec.freemusicfinder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import standin.StandIn;
import testutil.Host;

/** Find, Explore and Trends, against the stand-in's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeJobsTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        StandIn.start();
        // Launched through Host, so closeAll in stop ends it.
        activity = Host.launch(MainActivity.class, null);
        Host.run(Duration.ofSeconds(2));
    }

    @After
    public void stop() {
        Host.closeAll();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Types the text in the Find page's search box and sends it with the given view or, for 0, the keyboard. */
    static ListView search(MainActivity activity, String text, int viaView) throws Exception {
        final ListView list = activity.findViewById(R.id.findListView);
        // A finished search sets a new adapter, so the old one is kept to tell when results
        // arrive; a search that sets no new adapter fails waitFor's timeout.
        final Object before = list.getAdapter();
        EditText box = activity.findViewById(R.id.searchBoxEditText);
        box.setText(text);
        if (viaView == 0) {
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else {
            activity.findViewById(viaView).performClick();
        }
        Host.waitFor(() -> list.getAdapter() != before);
        return list;
    }

    @Test
    public void findListsMatchingRowsAndShowsTheInterstitialOnTheSecondSearch() throws Exception {
        // The counter is static and may already count earlier shows, so the test compares with its
        // value at the start.
        int shows = InterstitialAd.getShowCount();
        ListView list = search(activity, "rock", R.id.searchButton);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Thunder Road Home", text(first, R.id.titleTextView));
        assertEquals("The Iron Pines", text(first, R.id.userNameTextView));
        // Durations show minutes and seconds, with hours added once a track reaches an hour, as in
        // 01:02:03 below.
        assertEquals("05:42", text(first, R.id.trackTimeTextView));
        assertEquals("04:01", text(row(list, 1), R.id.trackTimeTextView));
        // The first search shows no interstitial; the second adds one.
        assertEquals(shows, InterstitialAd.getShowCount());

        list = search(activity, "jazz", 0);
        assertEquals("Night Train Swing", text(row(list, 0), R.id.titleTextView));
        assertEquals("04:00", text(row(list, 0), R.id.trackTimeTextView));
        assertEquals(shows + 1, InterstitialAd.getShowCount());

        list = search(activity, "low orbit", R.id.searchMagnifierButton);
        assertEquals("01:02:03", text(row(list, 0), R.id.trackTimeTextView));
        // Closing the screen releases every list the searches made.
        assertEquals(0, Host.receiversLeftByClosing());
    }

    @Test
    public void aResultWhoseDetailsAreGoneKeepsAnEmptyDuration() throws Exception {
        // Marks that entry's details as gone; the finally undoes it, so the mark does not reach
        // later tests.
        StandIn.setTakenDown("cS1oUx93NdC", true);
        try {
            ListView list = search(activity, "rock", R.id.searchButton);
            assertEquals("Thunder Road Home", text(row(list, 0), R.id.titleTextView));
            // The row still lists its title but has an empty duration, while the other row keeps
            // its own.
            assertEquals("", text(row(list, 0), R.id.trackTimeTextView));
            assertEquals("04:01", text(row(list, 1), R.id.trackTimeTextView));
        } finally {
            StandIn.setTakenDown("cS1oUx93NdC", false);
        }
    }

    @Test
    public void aSearchAndATrendsLoadEndingAfterTheScreenClosesLeaveItAlone() throws Exception {
        final ListView trends = activity.findViewById(R.id.trendsListView);
        Host.waitFor(() -> trends.getAdapter() != null);
        // Kept to tell when the search's result replaces the playing list.
        final Object results = DataHolder.getInstance().getPlayingList();
        // Cleared so the later trends load shows when it sets genre tracks again.
        DataHolder.getInstance().setGenreTracks(null);
        // The app's background tasks wait, as on a slow network, until the screens have closed.
        final CountDownLatch slowNetwork = new CountDownLatch(1);
        // The serial executor runs its tasks one after another, so this blocker holds every
        // AsyncTask queued behind it on that executor until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slowNetwork.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A second main screen queues its trends load and this search behind the blocker.
        MainActivity second = Host.launch(MainActivity.class, null);
        ((EditText) second.findViewById(R.id.searchBoxEditText)).setText("folk");
        second.findViewById(R.id.searchButton).performClick();
        // Both screens close while their loads are still waiting.
        Host.closeAll();
        slowNetwork.countDown();
        // Passes once both loads have stored their results after the screens closed, without
        // either throwing.
        Host.waitFor(() -> DataHolder.getInstance().getPlayingList() != results
                && DataHolder.getInstance().getGenreTracks() != null);
    }

    @Test
    public void emptyOrRepeatedTextGivesItsToastAndNoSearch() throws Exception {
        ListView list = search(activity, "blues", R.id.searchButton);
        Object adapter = list.getAdapter();
        EditText box = activity.findViewById(R.id.searchBoxEditText);
        // Blank text gives the empty-box warning.
        box.setText("  ");
        activity.findViewById(R.id.searchMagnifierButton).performClick();
        assertEquals(activity.getString(R.string.empty_search_box_warning), ShadowToast.getTextOfLatestToast());
        // Text equal to the last search once its spaces are trimmed gives the repeat warning.
        box.setText(" blues ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(activity.getString(R.string.same_text_search_box_warning), ShadowToast.getTextOfLatestToast());
        // Two seconds later the list still holds the same adapter, so neither attempt started a
        // search.
        Host.run(Duration.ofSeconds(2));
        assertEquals(adapter, list.getAdapter());
    }

    @Test
    public void exploreListsTheGenreInPlaceAndShowsTheInterstitialOnTheSecondTap() throws Exception {
        int shows = InterstitialAd.getShowCount();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 is Explore; a second of looper time lays it out.
        Host.run(Duration.ofSeconds(1));
        final ListView genres = activity.findViewById(R.id.genresListView);
        final ListView results = activity.findViewById(R.id.genreResultListView);
        assertEquals("Hip hop", text(row(genres, 2), R.id.styleTitle));

        // A genre tap shows its results in place and hides the genre list.
        genres.performItemClick(null, 2, 0);
        Host.waitFor(() -> results.getVisibility() == View.VISIBLE && results.getAdapter() != null);
        assertEquals(View.GONE, genres.getVisibility());
        assertEquals(2, results.getAdapter().getCount());
        assertEquals("City Cipher", text(row(results, 0), R.id.titleTextView));
        assertEquals(shows, InterstitialAd.getShowCount());

        // The back button brings the genre list back.
        activity.findViewById(R.id.backGenreButton).performClick();
        Host.run(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, genres.getVisibility());
        // A second genre tap counts one more interstitial.
        genres.performItemClick(null, 4, 0);
        Host.waitFor(() -> results.getVisibility() == View.VISIBLE);
        assertEquals(shows + 1, InterstitialAd.getShowCount());
        // Closing the screen releases both genres' lists.
        assertEquals(0, Host.receiversLeftByClosing());
    }

    @Test
    public void trendsListTheMostViewedOfTheUsersCountry() throws Exception {
        final ListView trends = activity.findViewById(R.id.trendsListView);
        Host.waitFor(() -> trends.getAdapter() != null);
        // The hidden progress indicator marks the trends load as finished.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressIndicator).getVisibility());
        // 13 of the catalogue's 20 trend in "us", Robolectric's country.
        assertEquals(13, trends.getAdapter().getCount());
        assertEquals("Fuego Lento", text(row(trends, 0), R.id.titleTextView));
        assertEquals("Los Caminos", text(row(trends, 0), R.id.userNameTextView));
        assertEquals("Summer Lights", text(row(trends, 1), R.id.titleTextView));
    }
}
