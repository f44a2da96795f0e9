/*
 * Manages a four-page pager with a custom tab bar, an animated title, a sliding indicator strip
 * under the tabs and a back button for the genre page, and shows interstitial ads based on click
 * counters. Tab clicks and swipes both reach the pager's page-selected callback, which calls
 * selectProperTab to update tab selection, title, back button and indicator. Whether a genre is
 * open is read from the GenresFragment at index 1, and the title and back button follow that
 * state. The ad counters live in shared preferences and survive restarts, except the first-click
 * counter, which onCreate sets back to zero.
 */
package com.valvatec.freemusicandrei;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.fragments.GenresFragment;
import app.fragments.PlaylistFragment;
import app.fragments.SearchFragment;
import app.fragments.TrendsFragment;
import app.ui.PagerFragmentAdapter;
import utils.AdLoader;

import com.valvatec.freemusicfinder.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Static, and assigned only in onCreate; every counter method reads it, so none of them may
     * run before the activity has been created.
     */
    private static SharedPreferences prefs;

    private InterstitialAd interstitialAd;

    private PagerFragmentAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Compared in selectProperTab to choose the title animation direction.
     */
    private int currentTab = 1;
    private LinearLayout firstTab;
    private LinearLayout secondTab;
    private LinearLayout thirdTab;
    private LinearLayout fourthTab;
    private TextView tabTitle;
    private TextView exploreTabButtonText;
    private TextView findTabButtonText;
    private TextView trendsTabButtonText;
    /**
     * Created in onCreate on the main thread; used to defer the indicator update until after
     * layout and to hide the splash image after a delay.
     */
    private Handler handler;
    private ImageButton backGenreButton;
    private TextView upperTabStrip;

    /**
     * Handles the back arrow shown while a genre is open; it calls trySwitchToExplore and ignores
     * the result.
     */
    private View.OnClickListener backButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            trySwitchToExplore();
        }
    };

    /**
     * Only maps each tab view id to its pager index (0 to 3) and scrolls there. The visual update
     * happens later in the pager's page-selected callback, so this listener changes no views
     * itself.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.firstTab:
                    viewPager.setCurrentItem(0, true);
                    break;
                case R.id.secondTab:
                    viewPager.setCurrentItem(1, true);
                    break;
                case R.id.thirdTab:
                    viewPager.setCurrentItem(2, true);
                    break;
                case R.id.fourthTab:
                    viewPager.setCurrentItem(3, true);
                    break;
            }
        }
    };

    private void selectProperTab(final int position) {
        //we disable all tabs
        Log.d(TAG, "selectProperTab() position = " + position);
        // All four tabs are cleared first so exactly one is selected after the switch below, or
        // none if position is outside 0 to 3.
        firstTab.setSelected(false);
        secondTab.setSelected(false);
        thirdTab.setSelected(false);
        fourthTab.setSelected(false);
        //we mark if we move to the right or to the left tab
        boolean isBackward = (currentTab >= position);
        currentTab = position;
        // Hidden for every page first; only the explore case below turns it back on, and only when
        // a genre is open.
        setBackButtonVisible(false);

        String text;
        switch (position) {
            case 0:
                firstTab.setSelected(true);
                text = getResources().getString(R.string.tab_title_my_list);
                animateTitle(text, isBackward);
                // Fragments are taken from the adapter by index, so this depends on the order
                // built in onCreate (0 playlist, 1 genres, 2 search, 3 trends).
                Fragment fragment = pagerAdapter.getItem(position);
                if (fragment instanceof PlaylistFragment) {
                    ((PlaylistFragment) fragment).onFragmentVisible();
                }
                break;
            case 1:
                secondTab.setSelected(true);
                text = getResources().getString(R.string.tab_title_explore);
                Fragment fragment2 = pagerAdapter.getItem(position);
                if (fragment2 instanceof GenresFragment) {
                    GenresFragment genresFragment = (GenresFragment) fragment2;
                    // While a genre is open, the title shows that genre's name instead of the
                    // explore title, and the back arrow appears so the user can return to the
                    // genre list.
                    if (!genresFragment.isGenresVisible()) {
                        text = genresFragment.getCurrentGenre();
                        setBackButtonVisible(true);
                    }
                }
                animateTitle(text, isBackward);
                break;
            case 2:
                thirdTab.setSelected(true);
                text = getResources().getString(R.string.tab_title_find);
                animateTitle(text, isBackward);
                break;
            case 3:
                fourthTab.setSelected(true);
                text = getResources().getString(R.string.tab_title_trends);
                animateTitle(text, isBackward);
                break;
        }
        // Runs for every position, including ones matched by no case above.
        updateTabIndicator(position);
    }

    /**
     * Gives the strip the width of the chosen tab at once and slides it to that tab's x over 333
     * ms. Before the tabs are laid out, both width and x are 0, which is why
     * setupTabIndicatorLayout calls this again after the first layout pass. For a position outside
     * 0 to 3, the width stays as it is and the strip slides to x 0.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void updateTabIndicator(int position) {
        float translation = 0;
        ViewGroup.LayoutParams params = upperTabStrip.getLayoutParams();
        switch (position) {
            case 0:
                params.width = firstTab.getWidth();
                translation = firstTab.getX();
                break;
            case 1:
                params.width = secondTab.getWidth();
                translation = secondTab.getX();
                break;
            case 2:
                params.width = thirdTab.getWidth();
                translation = thirdTab.getX();
                break;
            case 3:
                params.width = fourthTab.getWidth();
                translation = fourthTab.getX();
                break;
        }
        upperTabStrip.setLayoutParams(params);
        upperTabStrip.animate().translationX(translation).setDuration(333).start();
    }

    /**
     * Builds a request with a fixed set of test device ids and starts loading the interstitial. It
     * runs once in onCreate and again each time an ad is closed, so a new ad can be ready for the
     * next show.
     */
    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("2BAAE313DB0F02F82C0994E72150849E")
                .addTestDevice("A1B4A045AB0F0A871E111CB9B984A58C")
                .addTestDevice("942FF1F583960F25CA4235D204294CF2")
                .addTestDevice("04C1BCE0A4454D765E6A9DDA83D00CF3")
                .addTestDevice("EE7F713B081B2DFC421F53569D465AC7")
                .addTestDevice("C4156AA0723FE6925EDF661F59A3B37D")
                .addTestDevice("4CEAADF85B92A39C353B5F9F49E9D9DC")
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Returns true only when the genre page has a genre open and resetToGenres reports success. In
     * that case the title animates back to the explore title and the back arrow fades out. Both
     * the back arrow and onBackPressed use the result to decide whether the back action was
     * consumed.
     */
    private boolean trySwitchToExplore() {
        Fragment fragment = pagerAdapter.getItem(1);
        if (fragment instanceof GenresFragment) {
            GenresFragment genresFragment = (GenresFragment) fragment;
            if (!genresFragment.isGenresVisible()) {
                boolean result = genresFragment.resetToGenres();
                if (result) {
                    String text = getResources().getString(R.string.tab_title_explore);
                    animateTitle(text, true);
                    setBackButtonVisible(false);
                    return true;
                }
            }
        }
        return false;
    }

    // shows an interstitial on the second click, then whenever the click counter is a multiple of ten
    private void maybeShowInterstitial() {
        // The click counter has already been incremented by onGenreClicked before this reads it.
        int counter = prefs.getInt(getString(R.string.saved_click_counter), 0);
        int firstClickCounter = prefs.getInt(getString(R.string.saved_first_click_counter), 0);
        // Trace: the first click moves this counter from 0 to 1 and shows nothing. The second
        // click moves it from 1 to 2, shows the ad and zeroes the click counter. After that,
        // clicks 3 to 12 bring the click counter from 1 to 10, so the ad comes up on the twelfth
        // click.
        if (firstClickCounter < 2) {
            prefs.edit().putInt(getString(R.string.saved_first_click_counter), ++firstClickCounter).apply();
            if (firstClickCounter == 2) {
                showInterstitial();
                resetClickCounter();
            }
        } else {
            // The counter is zeroed even when showInterstitial finds no loaded ad, so the next
            // check comes ten clicks later either way.
            if (counter % 10 == 0) {
                showInterstitial();
                resetClickCounter();
            }
        }
    }

    private void resetClickCounter() {
        prefs.edit().putInt(getString(R.string.saved_click_counter), 0).apply();
    }

    /**
     * Tab widths are 0 until layout, so this waits for the next global layout of the first tab.
     * The listener removes itself on its first call, so each call of this method sizes the strip
     * once. onCreate and onConfigurationChanged both call it because a rotation changes the tab
     * widths.
     */
    private void setupTabIndicatorLayout() {
        ViewTreeObserver observer = firstTab.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener only exists from API 16; older releases need
                    // the deprecated name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        firstTab.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        firstTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    ViewGroup.LayoutParams params = upperTabStrip.getLayoutParams();
                    params.width = firstTab.getWidth();
                    upperTabStrip.setLayoutParams(params);
                    // Posted rather than called directly, so the indicator is positioned from the
                    // pager's current item after the width change above has been applied.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateTabIndicator(viewPager.getCurrentItem());
                        }
                    });
                }
            });
        }
    }

    /**
     * Plays the exit animation on the current text. Only when it ends is the text swapped and the
     * enter animation started, so the new title never appears mid-exit. A backward move exits
     * right and enters from the left; a forward move does the opposite.
     */
    public void animateTitle(final String title, boolean isBackward) {
        final Animation enterAnimation;
        final Animation exitAnimation = isBackward ? AnimationUtils.loadAnimation(this, R.anim.title_exit_to_right) :
                AnimationUtils.loadAnimation(this, R.anim.title_exit_to_left);
        enterAnimation = isBackward ? AnimationUtils.loadAnimation(this, R.anim.title_enter_from_left) :
                AnimationUtils.loadAnimation(this, R.anim.title_enter_from_right);
        tabTitle.startAnimation(exitAnimation);
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A null title shows as empty text; any other title is shown in upper case.
                tabTitle.setText(title == null ? "" : title.toUpperCase());
                tabTitle.startAnimation(enterAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Fades the back arrow in or out. Visibility is set at the edges of the fade: VISIBLE when a
     * fade-in starts, so it can be seen, and INVISIBLE when a fade-out ends, so the transparent
     * button no longer takes touches.
     */
    public void setBackButtonVisible(final boolean visible) {
        backGenreButton.animate().alpha(visible ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!visible) {
                    backGenreButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (visible) {
                    backGenreButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Does nothing if no ad has finished loading; the callers still reset their counters.
     */
    public void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Counts a genre click in preferences before the ad check, so maybeShowInterstitial sees the
     * new value.
     */
    public void onGenreClicked() {
        int counter = prefs.getInt(getString(R.string.saved_click_counter), 0);
        prefs.edit().putInt(getString(R.string.saved_click_counter), counter + 1).apply();
        maybeShowInterstitial();
    }

    /**
     * The search counter stops at 2, so only the second search click ever shows an ad from here;
     * nothing in this class lowers it again. The reset below clears the genre click counter.
     */
    public void onSearchClicked() {
        int counter = prefs.getInt(getString(R.string.saved_search_click_counter), 0);
        if (counter < 2) {
            prefs.edit().putInt(getString(R.string.saved_search_click_counter), ++counter).apply();
            if (counter == 2) {
                showInterstitial();
                resetClickCounter();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed - mViewPager.getCurrentItem : " + viewPager.getCurrentItem());

        // On the explore page, the first back press closes an open genre; only when there is
        // nothing to close does it fall through.
        if (viewPager.getCurrentItem() == 1) {
            boolean result = trySwitchToExplore();
            if (result) {
                return;
            }
        }

        // Instead of finishing, the activity sends the user to the home screen, leaving this
        // activity in its task.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The indicator is re-measured after an orientation change because the tab widths and
        // positions have changed.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setupTabIndicatorLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        handler = new Handler();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial));

        // onAdClosed starts a new load, since the closed ad is used up.
        interstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                loadAdRequest();
            }
        });
        loadAdRequest();
        // Counters are stored in a private file of the application context, so they persist
        // between launches.
        prefs = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        // Zeroed on each create, so the "ad on the second genre click" rule starts over every time
        // the activity is created, unlike the main click counter.
        prefs.edit().putInt(getString(R.string.saved_first_click_counter), 0).apply();
        pagerAdapter = new PagerFragmentAdapter(getSupportFragmentManager());
        // This order fixes the page indexes that the tab listener, selectProperTab,
        // updateTabIndicator and trySwitchToExplore all rely on.
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(new PlaylistFragment());
        fragments.add(new GenresFragment());
        fragments.add(new SearchFragment());
        fragments.add(new TrendsFragment());
        pagerAdapter.setFragments(fragments);

        tabTitle = findViewById(R.id.tabTitle);

        backGenreButton = findViewById(R.id.backGenreButton);
        backGenreButton.setOnClickListener(backButtonClickListener);

        viewPager = findViewById(R.id.pager);
        // A limit of 4 is more than the three neighbours any page can have, so all four fragments
        // stay alive and the genre page keeps its open genre while other tabs are shown.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectProperTab(position);
            }
        });
        viewPager.setAdapter(pagerAdapter);
        firstTab = findViewById(R.id.firstTab);
        firstTab.setOnClickListener(tabClickListener);
        secondTab = findViewById(R.id.secondTab);
        secondTab.setOnClickListener(tabClickListener);
        thirdTab = findViewById(R.id.thirdTab);
        thirdTab.setOnClickListener(tabClickListener);
        fourthTab = findViewById(R.id.fourthTab);
        fourthTab.setOnClickListener(tabClickListener);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/RalewayBold.ttf");
        tabTitle.setTypeface(tf);
        exploreTabButtonText = findViewById(R.id.exploreTabButtonText);
        findTabButtonText = findViewById(R.id.findTabButtonText);
        trendsTabButtonText = findViewById(R.id.trendsTabButtonText);

        tf = Typeface.createFromAsset(getAssets(), "fonts/RalewayRegular.ttf");
        exploreTabButtonText.setTypeface(tf);
        findTabButtonText.setTypeface(tf);
        trendsTabButtonText.setTypeface(tf);

        upperTabStrip = findViewById(R.id.upperTabStrip);
        setupTabIndicatorLayout();

        AdView adView = findViewById(R.id.mainAdView);
        AdLoader.loadBanner(adView);

        // Must come after all tab and title views are assigned, because selecting a page fires
        // onPageSelected and selectProperTab uses them. Moving from the initial currentTab of 1 to
        // 2 animates the title forward.
        viewPager.setCurrentItem(2, false);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume hides the splash image one second later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.splashImage).setVisibility(View.GONE);
            }
        }, 1000);
    }
}
