/*
 * Shows a list of genres and, when one is tapped, runs a video search for that genre's name and
 * swaps the genre list for a list of results. onItemClick registers queryListener on the shared
 * YouTubeManager and then starts the search. The listener's QUERY_STARTED and QUERY_ENDED states
 * drive what is on screen: a shimmer placeholder while the query runs, then a ResultsListAdapter
 * built from DataHolder's search tracks. The queryRunning flag and currentGenre are shared with
 * the activity through resetToGenres, getCurrentGenre and isGenresVisible.
 */
package app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.ui.GenreAdapter;
import app.ui.ResultsListAdapter;
import com.valvatec.freemusicandrei.DataHolder;
import com.valvatec.freemusicandrei.MainActivity;
import com.valvatec.freemusicandrei.youtube.QueryStateListener;
import com.valvatec.freemusicandrei.youtube.YouTubeManager;
import com.valvatec.freemusicfinder.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import utils.AppUtils;
import utils.GenreList;

public class GenresFragment extends Fragment implements AdapterView.OnItemClickListener {

  private static final String TAG = "GenresFragment";
  private ListView genresList;
  private ListView resultsList;
  private ShimmerFrameLayout shimmerView;
  private ResultsListAdapter resultsAdapter;
  private YouTubeManager queryManager;

  /**
   * Set true on QUERY_STARTED and false on QUERY_ENDED, so resetToGenres can refuse to switch back
   * while a search is still in flight.
   */
  private boolean queryRunning = false;

  /**
   * Results come back only through queryListener, which onItemClick registers before calling this.
   * When offline, a toast is shown and no view or flag changes.
   */
  private void queryGenre(String query) {
    if (AppUtils.isNetworkAvailable(getActivity())) {
      queryManager.searchVideos(query, 322);
    }
    else {
      Toast.makeText(getActivity(), R.string.no_internet_connection_warning, Toast.LENGTH_LONG)
          .show();
    }
  }

  private void showResults() {
    if (DataHolder.getInstance().getSearchTracks() != null) {
      if (resultsAdapter != null) {
        // The adapter being replaced has its buffer receiver unregistered first, so only the
        // adapter now on screen stays registered.
        resultsAdapter.unregisterBufferReceiver();
      }
      resultsAdapter =
          new ResultsListAdapter(getActivity(), 322, DataHolder.getInstance().getSearchTracks());
      resultsList.setAdapter(resultsAdapter);
    } else {
      Log.e(TAG, "No data results available to be display!");
      Toast.makeText(getActivity(), R.string.no_results_displayed_warning, Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * A QUERY_STARTED hides the genres and shows the running shimmer. A QUERY_ENDED shows the
   * results list, fills it and then stops and hides the shimmer. Any other state is only logged.
   */
  private QueryStateListener queryListener = new QueryStateListener() {
    @Override public void onQueryState(YouTubeManager.QueryState state) {
      Log.d(TAG, "onQueryStateChange - state = " + state.name());
      switch (state) {
        case QUERY_STARTED:
          queryRunning = true;
          genresList.setVisibility(View.GONE);
          shimmerView.startShimmerAnimation();
          shimmerView.setVisibility(View.VISIBLE);
          break;
        case QUERY_ENDED:
          queryRunning = false;
          resultsList.setVisibility(View.VISIBLE);
          showResults();
          shimmerView.stopShimmerAnimation();
          shimmerView.setVisibility(View.GONE);
          break;
        default:
          Log.w(TAG, "Query state not handled " + state.name());
      }
    }
  };

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The listener is set again on every click because SearchFragment also calls setQueryListener
    // on the same getInstance object.
    queryManager.setQueryListener(queryListener);
    // The clicked row's position is used directly as an index into GenreList.genreNames.
    String query = GenreList.genreNames[position];
    queryGenre(query);
    Log.d(TAG, "onItemClick = " + query);
    currentGenre = GenreList.genreNames[position];
    // Both activity calls cast to MainActivity and are skipped when the fragment is no longer
    // attached.
    if (getActivity() != null) {
      ((MainActivity) getActivity()).animateTitle(currentGenre, true);
      ((MainActivity) getActivity()).setBackButtonVisible(true);
    }
    if (getActivity() != null) {
      ((MainActivity) getActivity()).onGenreClicked();
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView()");

    View rootView = inflater.inflate(R.layout.fragment_genres, container, false);

    genresList = rootView.findViewById(R.id.genresListView);
    GenreAdapter adapter = new GenreAdapter(getActivity());
    genresList.setAdapter(adapter);
    genresList.setOnItemClickListener(this);

    resultsList = rootView.findViewById(R.id.genreResultListView);
    resultsList.setOnItemClickListener(resultClickListener);

    shimmerView = rootView.findViewById(R.id.shimmer_view_container_genre);
    // Stays empty until a genre is tapped or resetToGenres puts in the explore tab title.
    currentGenre = "";
    queryManager = YouTubeManager.getInstance(getActivity().getApplicationContext());

    return rootView;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // A query that ends later must not reach this fragment.
    YouTubeManager.getInstance(getActivity().getApplicationContext()).setQueryListener(null);
    if (resultsAdapter != null) {
      resultsAdapter.unregisterBufferReceiver();
    }
  }

  /**
   * Returns false and changes nothing when the views are not created yet or a query is running.
   * Otherwise it shows the genres, hides the results and sets the title to the explore tab's
   * string.
   */
  public boolean resetToGenres() {
    if (genresList == null || resultsList == null) {
      return false;
    }

    if (queryRunning) {
      return false;
    }

    genresList.setVisibility(View.VISIBLE);
    resultsList.setVisibility(View.GONE);
    currentGenre = getActivity().getResources().getString(R.string.tab_title_explore);
    return true;
  }

  /** Title of the selected genre, or of the explore tab. */
  private String currentGenre;

  public String getCurrentGenre() {
    // Before onCreateView runs, currentGenre is still null, so callers get the fixed "EXPLORE"
    // text instead.
    return (currentGenre == null) ? "EXPLORE" : currentGenre;
  }

  public boolean isGenresVisible() {
    if (genresList == null) {
      return false;
    }

    // Only VISIBLE counts; GONE and INVISIBLE both return false.
    return genresList.getVisibility() == View.VISIBLE;
  }

  AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      //  *******DUMMY LISTENER - not active*******
    }
  };

  @Override public void onResume() {
    // The shimmer animation is restarted on every resume whether or not the shimmer is showing,
    // and onPause stops it again.
    shimmerView.startShimmerAnimation();
    super.onResume();
  }

  @Override public void onPause() {
    shimmerView.stopShimmerAnimation();
    super.onPause();
  }
}
