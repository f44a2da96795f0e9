/*
 * Opens the results screen with the two extras it reads, a search text and a genre chart URL, and
 * checks the rows it loads. open launches it through Host, and loaded waits for the progress
 * indicator to turn invisible before the list is read. A row tap is followed by delivering the
 * service start it queued, as a running app would. stop ends the service, the player and the
 * screens after each test.
 */
package com.valvatec.freemusicandrei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import service.PlayerService;
import standin.StandIn;
import testutil.Host;

/** The SoundCloud results screen, opened over the main screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {
    /**
     * Set only by the test that plays a row; null otherwise, which endPlayback accepts.
     */
    private ServiceController<PlayerService> service;

    @Before
    public void start() throws Exception {
        StandIn.start();
        Host.launchForPlayback();
    }

    @After
    public void stop() {
        Host.endPlayback(service);
    }

    /**
     * Each test passes either text or a genre URL and leaves the other empty.
     */
    private ResultsActivity open(String text, String genreUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class)
                .putExtra("com.valvatec.searchedtext", text)
                .putExtra("com.valvatec.genreurl", genreUrl);
        return Host.launch(ResultsActivity.class, intent);
    }

    private static ListView loaded(final ResultsActivity activity) throws Exception {
        // The indicator turning invisible marks the end of a load, whether rows came back or the
        // request was refused.
        Host.waitFor(() -> activity.findViewById(R.id.progressIndicator).getVisibility() == View.INVISIBLE);
        return activity.findViewById(R.id.resultsListView);
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aTextSearchListsTheTracksAndARowTapPlaysWithTheBufferingDialog() throws Exception {
        ListView list = loaded(open("rock", ""));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Thunder Road Home", text(list, 0, R.id.titleTextView));
        assertEquals("The Iron Pines", text(list, 1, R.id.userNameTextView));

        // Tapping row 1 queues a start of the player service.
        list.performItemClick(null, 1, 0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The intent carries the tapped position, 1, under the track extra.
        assertEquals(1, started.getIntExtra("com.valvatec.track_url", -1));
        // The service gets the intent as the system would deliver it.
        service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
        // The buffering dialog shows while the track loads, then closes once it is ready.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        Host.waitFor(() -> !dialog.isShowing());
        // Once the dialog has closed, the player reports a duration of 5000.
        assertEquals(5000, MusicPlayer.getInstance(RuntimeEnvironment.getApplication()).getDuration());
    }

    @Test
    public void aGenreUrlListsThatChart() throws Exception {
        ListView list = loaded(open("", "https://api.soundcloud.com/charts?kind=top&genre=soundcloud%3Agenres%3Ajazz"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Night Train Swing", text(list, 0, R.id.titleTextView));
        assertEquals("Ada Marlow Trio", text(list, 0, R.id.userNameTextView));
        // Closing the screens releases the list's receivers.
        assertEquals(0, Host.receiversLeftByClosing());
    }

    @Test
    public void aRefusedRequestLeavesTheListEmpty() throws Exception {
        // For this request the screen stays open with an empty list rather than finishing.
        ResultsActivity activity = open("", "https://api.soundcloud.com/charts?kind=top");
        ListView list = loaded(activity);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(activity.isFinishing());
    }
}
