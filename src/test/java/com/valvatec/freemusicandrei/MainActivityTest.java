/*
 * Robolectric tests of MainActivity's tab paging and its back button. Each test launches the
 * activity through Host and runs it for a set time before checking views. assertOnPage is the
 * shared check that the pager, tab selection, title and moving strip all agree on one page.
 * Host.closeAll after each test tears down what launch opened.
 */
package com.valvatec.freemusicandrei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatec.freemusicfinder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import testutil.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Listed in pager order, so TABS[i] is the tab for page i.
     */
    private static final int[] TABS = {R.id.firstTab, R.id.secondTab, R.id.thirdTab, R.id.fourthTab};

    private MainActivity start() {
        MainActivity activity = Host.launch(MainActivity.class, null);
        // Two seconds of run time let startup work, such as hiding the splash, finish before the
        // checks.
        Host.run(Duration.ofSeconds(2));
        return activity;
    }

    @After
    public void stop() {
        Host.closeAll();
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tabTitle)).getText().toString();
    }

    private static void assertOnPage(MainActivity activity, int page, String title) {
        assertEquals(page, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // Exactly the tab of the page is selected, and every other tab is not.
        for (int i = 0; i < TABS.length; i++) {
            assertEquals(i == page, activity.findViewById(TABS[i]).isSelected());
        }
        assertEquals(title, title(activity));
        View tab = activity.findViewById(TABS[page]);
        View strip = activity.findViewById(R.id.upperTabStrip);
        // The strip sits under the selected tab: the same x within half a pixel and the same
        // width.
        assertEquals(tab.getX(), strip.getTranslationX(), 0.5f);
        assertEquals(tab.getWidth(), strip.getLayoutParams().width);
    }

    @Test
    public void startsOnFindWithImageLoaderBannerAndNoSplash() {
        MainActivity activity = start();
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals(View.GONE, activity.findViewById(R.id.splashImage).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainAdView).getVisibility());
        // The app opens on page 2, titled FIND, rather than on the first tab.
        assertOnPage(activity, 2, "FIND");
    }

    @Test
    public void tabTapAndSwipeMoveThePagerTitleAndStrip() {
        MainActivity activity = start();
        // After each change the activity runs for a second before the checks; a tab tap and a
        // direct setCurrentItem must reach the same state.
        activity.findViewById(R.id.firstTab).performClick();
        Host.run(Duration.ofSeconds(1));
        assertOnPage(activity, 0, "MY LIST");

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        Host.run(Duration.ofSeconds(1));
        assertOnPage(activity, 3, "TRENDS");

        activity.findViewById(R.id.secondTab).performClick();
        Host.run(Duration.ofSeconds(1));
        assertOnPage(activity, 1, "EXPLORE");
    }

    @Test
    public void backOnAPageOpensTheHomeScreen() {
        MainActivity activity = start();
        // At the top level, back starts the home screen and does not finish the activity.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnAnOpenGenreReturnsToTheGenres() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.secondTab).performClick();
        Host.run(Duration.ofSeconds(1));
        final ListView genres = activity.findViewById(R.id.genresListView);
        final ListView results = activity.findViewById(R.id.genreResultListView);
        // Position 1 opens GenreList's second genre; its query, genreNames[1] = rock music, shows
        // in capitals as ROCK MUSIC.
        genres.performItemClick(genres.getChildAt(1), 1, 0);
        // The results appear asynchronously, so the test waits for the list to show before the
        // settling run.
        Host.waitFor(() -> results.getVisibility() == View.VISIBLE);
        Host.run(Duration.ofSeconds(1));
        assertEquals("ROCK MUSIC", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backGenreButton).getVisibility());

        activity.onBackPressed();
        Host.run(Duration.ofSeconds(1));
        // With a genre open, back stays in the app: no activity starts, the genres come back and
        // the back arrow becomes INVISIBLE rather than GONE.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, genres.getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        assertEquals("EXPLORE", title(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.backGenreButton).getVisibility());
    }
}
