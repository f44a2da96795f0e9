/*
 * Runs a track search, either by text or by a genre URL taken from the launching intent, and lists
 * the results. startSearch fetches and parses tracks on a background thread, stores them in
 * DataHolder as the search list and binds them to the list view. Tapping a row starts
 * PlayerService with that row's position. While the activity is resumed, a local receiver shows a
 * loading dialog between the service's start-buffering and stop-buffering broadcasts.
 */
package com.valvatec.freemusicandrei;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valvatec.freemusicfinder.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import app.ui.ResultsListAdapter;
import service.PlayerService;
import utils.GenreList;
import utils.TrackParser;

public class ResultsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Built once when the class is initialised, so one randomly chosen client id serves every text
     * search in the process. The encoded query is appended after "&q=".
     */
    public static String searchUrl = "https://api.soundcloud.com/search/sounds.json?client_id=" + GenreList.clientIds[pickRandomClientIndex()] + "&q=";
    private ProgressDialog progressDialog;
    /**
     * Percent-encodes the query as UTF-8, with spaces as "+": "rock songs" becomes "rock+songs".
     * If encoding fails, the result is an empty string.
     */
    public static String encodeQuery(String origQuery) {
        String finalText = "";
        try {
            finalText = URLEncoder.encode(origQuery, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return finalText;
    }
    //track list that is fetched from internet
    private ListView resultsList;
    private ProgressBar progressBar;
    private String searchedText;
    private int searchType;
    private String requestUrl;

    private void startSearch(final String url) {
                // fetchTracks runs on the background thread through doInBackground. finishLoading
                // runs on the main thread through onPostExecute, so the view and DataHolder
                // updates happen there.
                new AsyncTask<Void, Void, ArrayList<Track>>() {

            protected ArrayList<Track> fetchTracks(Void... params) {
                return new TrackParser().getTracksForUrl(url, searchType);
            }
            protected void finishLoading(ArrayList<Track> tracks) {
                super.onPostExecute(tracks);
                progressBar.setVisibility(View.INVISIBLE);
                // The service finds a tapped row among the search tracks, its default list.
                DataHolder.getInstance().setSearchTracks(tracks);
                // The 322 code marks the rows as search-list tracks, the same code getTrackByType
                // uses for that list.
                resultsList.setAdapter(new ResultsListAdapter(ResultsActivity.this, 322, tracks));
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected ArrayList<Track> doInBackground(Void... params) {
                return this.fetchTracks(params);
            }

            @Override
            protected void onPostExecute(ArrayList<Track> tracks) {
                this.finishLoading(tracks);
            }
        }.execute();
    }

    /**
     * GenreList.clientIds must not be empty, or nextInt throws during class initialisation.
     */
    private static int pickRandomClientIndex() {
        return new Random().nextInt(GenreList.clientIds.length);
    }

    /**
     * Check to see if there is a network connection
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself connected.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        resultsList = findViewById(R.id.resultsListView);
        resultsList.setOnItemClickListener(this);
        progressBar = findViewById(R.id.progressIndicator);

        if (getIntent() != null) {
            // search type: 1 = text search, 2 = genre
            if (! getIntent().getStringExtra("com.valvatec.searchedtext").equals("")) {
                searchedText = getIntent().getStringExtra("com.valvatec.searchedtext");
                requestUrl = searchUrl+encodeQuery(searchedText);
                searchType = 1;
            } else if (! getIntent().getStringExtra("com.valvatec.genreurl").equals("")) {
                requestUrl = getIntent().getStringExtra("com.valvatec.genreurl");
                searchType = 2;
            }

            if (isNetworkAvailable(this)) {
                // Only the first creation searches. When the activity is recreated with saved
                // state, no request is sent.
                if (savedInstanceState == null) {
                    startSearch(requestUrl);
                }
            } else {
                Toast.makeText(ResultsActivity.this, "Please check internet conection first!", Toast.LENGTH_LONG).show();
            }
        }
    }

    private BufferingReceiver bufferingReceiver;

    /**
     * Each start broadcast shows a new indeterminate, cancelable dialog. A stop broadcast
     * dismisses the dialog shown most recently.
     */
    private class BufferingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "serviceStartBuffering")) {
                progressDialog =ProgressDialog.show(ResultsActivity.this, "", "Loading. Please wait...", true, true);
            }

            if (TextUtils.equals(intent.getAction(), "serviceStopBuffering")) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The only adapter this class sets is a ResultsListAdapter, so the cast holds. The adapter
        // is asked to drop its own buffering receiver.
        if (resultsList.getAdapter() != null) {
            ((ResultsListAdapter) resultsList.getAdapter()).unregisterBufferReceiver();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(ResultsActivity.this, PlayerService.class);
        // The clicked list position is sent under "com.valvatec.track_url". searchedText stays null
        // for genre searches.
        intent.putExtra("com.valvatec.track_url", position);
        intent.putExtra("com.valvatec.searchedtext", searchedText);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so dialog broadcasts are handled only while
        // the activity is in the foreground.
        if (bufferingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bufferingReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver object is kept across pauses, so onPause unregisters the same instance that
        // is registered here.
        if (bufferingReceiver == null) {
            bufferingReceiver = new BufferingReceiver();
        }
        IntentFilter svcStartIntentFilter = new IntentFilter("serviceStartBuffering");
        svcStartIntentFilter.addAction("serviceStopBuffering");
        LocalBroadcastManager.getInstance(this).registerReceiver(bufferingReceiver, svcStartIntentFilter);
    }
}
