/*
 * Loads trending music through the shared YouTubeManager as soon as the view is created, and shows
 * it in a list. A progress bar is shown on onTrendsStarted. On onTrendsEnded the bar is hidden and
 * the list is filled from DataHolder's genre tracks.
 */
package app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.ui.ResultsListAdapter;
import com.valvatec.freemusicandrei.DataHolder;
import com.valvatec.freemusicandrei.youtube.TrendsListener;
import com.valvatec.freemusicandrei.youtube.YouTubeManager;
import com.valvatec.freemusicfinder.R;

public class TrendsFragment extends Fragment {

  private ProgressBar progressBar;
  private ListView trendsList;
  ResultsListAdapter trendsAdapter;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_trends_layout, container, false);

    trendsList = rootView.findViewById(R.id.trendsListView);
    trendsList.setOnItemClickListener(clickListener);
    progressBar = rootView.findViewById(R.id.progressIndicator);

    YouTubeManager trendsManager =
        YouTubeManager.getInstance(getActivity().getApplicationContext());
    // The listener is registered before loadTrendsMusic so that the start callback reaches this
    // fragment. A new load starts every time the view is created.
    trendsManager.setTrendsListener(loadListener);
    trendsManager.loadTrendsMusic();

    return rootView;
  }

  AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
  };

  private TrendsListener loadListener = new TrendsListener() {
    @Override public void onTrendsStarted() {
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override public void onTrendsEnded() {
      progressBar.setVisibility(View.INVISIBLE);
      // The previous adapter's buffer receiver is unregistered before it is replaced, so that a
      // repeated load does not leave the old adapter registered.
      if (trendsAdapter != null) {
        trendsAdapter.unregisterBufferReceiver();
      }
      trendsAdapter = new ResultsListAdapter(getActivity(), 3257, DataHolder.getInstance().getGenreTracks());
      trendsList.setAdapter(trendsAdapter);
    }
  };

  @Override public void onDestroy() {
    super.onDestroy();
    // A load that ends later must not reach this fragment.
    YouTubeManager.getInstance(getActivity().getApplicationContext()).setTrendsListener(null);
    if (trendsAdapter != null) {
      trendsAdapter.unregisterBufferReceiver();
    }
  }
}
