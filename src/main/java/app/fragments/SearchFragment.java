/*
 * Provides a search box whose text is sent to YouTubeManager as a video query, with the results
 * shown in a list. A search button, the magnifier icon and the keyboard's search action all go
 * through acceptQuery, then runSearch, then animateOnFirstSearch. On creation the box and buttons
 * are moved down by a fifth of the display height. The first accepted search slides the box and
 * magnifier back up and hides the search button. queryListener reacts to the query's start and end
 * by switching between a shimmer placeholder and a ResultsListAdapter built from DataHolder's
 * playing list.
 */
package app.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.ResultsListAdapter;
import com.valvatec.freemusicandrei.DataHolder;
import com.valvatec.freemusicandrei.MainActivity;
import com.valvatec.freemusicandrei.youtube.QueryStateListener;
import com.valvatec.freemusicandrei.youtube.YouTubeManager;
import com.valvatec.freemusicfinder.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import utils.AppUtils;

/**
 * Used for searching online, the results are shown in a list view.
 */
public class SearchFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

  private EditText searchBox;
  private Button searchButton;
  private ImageView magnifierButton;
  private ResultsListAdapter resultsAdapter;
  private ListView findList;
  private ShimmerFrameLayout shimmerView;
  /**
   * Last accepted query text. acceptQuery compares the trimmed input against it to reject repeat
   * searches.
   */
  private String lastQuery = "";
  /**
   * Set by the first accepted search, so the slide-up animation runs at most once per fragment
   * instance.
   */
  private boolean animated = false;
  private YouTubeManager queryManager;

  private void showResults() {
    if (DataHolder.getInstance().getPlayingList() != null) {
      if (resultsAdapter != null) {
        // The previous adapter's buffer receiver is unregistered before it is replaced, so only
        // the visible list stays registered.
        resultsAdapter.unregisterBufferReceiver();
      }
      resultsAdapter = new ResultsListAdapter(getActivity(), 332, DataHolder.getInstance().getPlayingList());
      findList.setAdapter(resultsAdapter);
    } else {
      Log.e("SearchFragment", "No data results available to be display!");
      Toast.makeText(getActivity(), R.string.no_results_displayed_warning, Toast.LENGTH_LONG).show();
    }
  }

  private QueryStateListener queryListener = new QueryStateListener() {
    @Override public void onQueryState(YouTubeManager.QueryState state) {
      Log.d("SearchFragment", "onQueryStateChange - state = " + state.name());
      // A QUERY_STARTED hides the keyboard and makes the list INVISIBLE under a running shimmer. A
      // QUERY_ENDED fills and shows the list and stops and hides the shimmer.
      switch (state) {
        case QUERY_STARTED:
          setSearchActive(true);
          shimmerView.startShimmerAnimation();
          shimmerView.setVisibility(View.VISIBLE);
          hideKeyboard();
          findList.setVisibility(View.INVISIBLE);
          break;
        case QUERY_ENDED:
          setSearchActive(false);
          showResults();
          shimmerView.stopShimmerAnimation();
          shimmerView.setVisibility(View.GONE);
          findList.setVisibility(View.VISIBLE);
          break;
        default:
          Log.w("SearchFragment", "Query state not handled " + state.name());
      }
    }
  };

  private void setSearchActive(boolean active) {

  }

  /**
   * Accept only new queries
   *
   * @param query the query to be checked
   * @return true if the query is new
   */
  private boolean acceptQuery(String query) {
    // Input that is empty after trimming is rejected with a toast. Input whose trimmed text equals
    // the last accepted query gets a different toast. For example, after " rock " is accepted,
    // "rock" is rejected as the same search.
    if (query.trim().length() <= 0) {
      Toast.makeText(getActivity(), getResources().getString(R.string.empty_search_box_warning),
          Toast.LENGTH_SHORT).show();
      return false;
    }else if (TextUtils.equals(lastQuery.trim(), query.trim())) {
      Toast.makeText(getActivity(), getResources().getString(R.string.same_text_search_box_warning),
          Toast.LENGTH_SHORT).show();
      return false;
    }
    // lastQuery keeps the untrimmed text, but both sides are trimmed again before every
    // comparison.
    lastQuery = query;
    return true;
  }

  private void animateOnFirstSearch() {
    Log.d("SearchFragment", "animateOnFirstSearch - mWasAnimated = " + animated);

    if (animated) {
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // Returns the box and magnifier from the offset set in onCreateView back to translationY 0
      // over 333 ms. The search button is not moved back; instead it is made INVISIBLE just below.
      searchBox.animate().translationY(0.0f).setDuration(333).start();
      magnifierButton.animate().translationY(0.0f).setDuration(333).start();
    }
    animated = true;
    searchButton.setVisibility(View.INVISIBLE);
    findList.setVisibility(View.VISIBLE);
  }

  /**
   * Runs the search query.
   */
  private void runSearch(String query) {
    if (AppUtils.isNetworkAvailable(getActivity())) {
      // The listener is registered before searchVideos is called so that the QUERY_STARTED state
      // reaches this fragment. GenresFragment also sets its own listener on the same getInstance
      // object.
      queryManager.setQueryListener(queryListener);
      queryManager.searchVideos(query, 332);
      if (getActivity() != null) {
        ((MainActivity) getActivity()).onSearchClicked();
      }
    } else {
      Toast.makeText(getActivity(), R.string.no_internet_connection_warning, Toast.LENGTH_LONG).show();
    }
  }

  private void hideKeyboard() {
    View currentFocus = getActivity().getCurrentFocus();
    // With no focused view, there is no window token to hide the keyboard from, so nothing is
    // done.
    if (currentFocus != null) {
      InputMethodManager inputManager =
          (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }
  }

  @Override public void onClick(View view) {
    // The search button and the magnifier icon run the same sequence. A rejected query returns
    // before any search or animation happens.
    switch (view.getId()) {
      case R.id.searchButton:
        if (acceptQuery(searchBox.getText().toString())) {
          runSearch(searchBox.getText().toString());
          animateOnFirstSearch();
        } else {
          return;
        }
        break;
      case R.id.searchMagnifierButton:
        if (acceptQuery(searchBox.getText().toString())) {
          runSearch(searchBox.getText().toString());
          animateOnFirstSearch();
        } else {
          return;
        }
        break;
    }
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    //********DUMMY LISTENER - not active ********
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_main, container, false);

    findList = rootView.findViewById(R.id.findListView);
    findList.setOnItemClickListener(this);

    shimmerView = rootView.findViewById(R.id.shimmer_view_container_search);
    searchButton = rootView.findViewById(R.id.searchButton);
    searchButton.setOnClickListener(this);
    Typeface typeface =
        Typeface.createFromAsset(getActivity().getAssets(), "fonts/RalewayBold.ttf");
    searchButton.setTypeface(typeface);
    searchBox = rootView.findViewById(R.id.searchBoxEditText);
    magnifierButton = rootView.findViewById(R.id.searchMagnifierButton);
    magnifierButton.setOnClickListener(this);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      int height = displayMetrics.heightPixels;
      Log.d("SearchFragment", "Display height = " + height);
      // Pushes the search controls down by a fifth of the display height using integer division.
      // For example, a height of 1920 px gives a 384 px offset.
      searchBox.animate().translationY(height / 5).setDuration(333).start();
      searchButton.animate().translationY(height / 5).setDuration(333).start();
      magnifierButton.animate().translationY(height / 5).setDuration(333).start();
    }
    queryManager = YouTubeManager.getInstance(getActivity().getApplicationContext());

    searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        // The search action is reported as handled even when acceptQuery rejects the text, so the
        // keyboard does not act on it further. Other actions are left to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          if (acceptQuery(searchBox.getText().toString())) {
            hideKeyboard();
            runSearch(searchBox.getText().toString());
            animateOnFirstSearch();
          }
          handled = true;
        }
        return handled;
      }
    });
    return rootView;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    searchBox.setOnEditorActionListener(null);
    // A query that ends later must not reach this fragment.
    queryManager.setQueryListener(null);
    if (resultsAdapter != null) {
      resultsAdapter.unregisterBufferReceiver();
    }
  }


  @Override public void onResume() {
    shimmerView.startShimmerAnimation();
    super.onResume();
  }

  @Override public void onPause() {
    shimmerView.stopShimmerAnimation();
    super.onPause();
  }
}
