/*
 * Holds one YouTube client built from an Android HTTP transport and Gson, and starts search and
 * trends tasks on it. Each task is an anonymous subclass: onPreExecute signals the start to the
 * matching listener on the main thread, the background step does the network call, and
 * onPostExecute stores the tracks in DataHolder before signalling the end. The listener fields are
 * read when those callbacks run, not when the task is created.
 */
package com.valvatec.freemusicandrei.youtube;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.valvatec.freemusicandrei.DataHolder;
import com.valvatec.freemusicandrei.Track;
import utils.AppUtils;
import com.valvatec.freemusicfinder.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;

import java.util.List;

/**
 * Process-wide entry point for YouTube queries. Results are stored in DataHolder, and progress
 * goes to the registered listeners. A fragment clears its listener when it is destroyed, so a load
 * that ends after that tells no one.
 */
public class YouTubeManager {
    private final GsonFactory jsonFactory = new GsonFactory();
    private final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    private YouTube youtube;
    private Context context;
    /**
     * Created on the first getInstance call and kept for the process; only the first caller's
     * context is stored.
     */
    private static YouTubeManager instance = null;
    private QueryStateListener queryListener;
    private TrendsListener trendsListener;

    public enum QueryState {
        QUERY_STARTED,
        QUERY_ENDED
    }

    private YouTubeManager(Context ownerContext) {
        this.context = ownerContext;
        initYouTube();
    }

    public static YouTubeManager getInstance(Context ownerContext) {
        if (instance == null) {
            instance = new YouTubeManager(ownerContext);
        }

        return instance;
    }

    /**
     * No request initializer is given; each request sets its own key instead.
     */
    private void initYouTube() {
        this.youtube = new YouTube
                .Builder(
                transport,
                jsonFactory,
                null)
                .setApplicationName(context.getResources().getString(R.string.app_name))
                .build();
    }

    @SuppressLint("StaticFieldLeak")
    public void loadTrendsMusic() {
        Log.d("YouTubeManager", "loadTrendsMusic");
        // The country code decides the trends region; TrendsTask skips the region filter when it
        // is empty.
        String regionCode = AppUtils.getUserCountry(context);

        TrendsTask task = new TrendsTask(this.youtube) {
            @Override
            protected void onPostExecute(Object result) {
                deliverTrends((List<Track>) result);
            }

            protected void deliverTrends(List<Track> tracks) {
                // Stores before notifying, so a listener that reads DataHolder in onTrendsEnded
                // sees the new list.
                super.onPostExecute(tracks);
                DataHolder.getInstance().setGenreTracks(tracks);
                if (trendsListener != null) {
                    trendsListener.onTrendsEnded();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                trendsListener.onTrendsStarted();
            }
        };

        // execute hands this array to the task as its params, which TrendsTask casts back to
        // String[].
        task.execute(new String[]{regionCode});
    }

    public void setQueryListener(QueryStateListener queryListener) {
        this.queryListener = queryListener;
    }

    public void setTrendsListener(TrendsListener trendsListener) {
        this.trendsListener = trendsListener;
    }

    @SuppressLint("StaticFieldLeak")
    public void searchVideos(String searchTerm, final int searchType) {
        SearchTask task = new SearchTask(this.youtube) {
            @Override
            protected void onPostExecute(Object result) {
                deliverSearchResults((List<Track>) result);
            }

            protected void deliverSearchResults(List<Track> tracks) {
                super.onPostExecute(tracks);
                // searchType picks the destination list: 332 replaces the playing list and 322 the
                // search tracks. Any other value stores nothing but still signals QUERY_ENDED.
                if (searchType == 332) {
                    DataHolder.getInstance().setPlayingList(tracks);
                } else if (searchType == 322) {
                    DataHolder.getInstance().setSearchTracks(tracks);
                }

                if (queryListener != null) {
                    queryListener.onQueryState(QueryState.QUERY_ENDED);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                queryListener.onQueryState(QueryState.QUERY_STARTED);
            }
        };

        task.execute(new String[]{searchTerm});
    }
}
