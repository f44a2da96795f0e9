/*
 * Runs a YouTube search off the main thread and turns the hits into Track objects. The search call
 * returns ids, titles, channel names and thumbnails. A second request through VideoDetailsLoader
 * then fetches durations for all hits at once, and the details are joined back to the hits by
 * video id. A failed search yields an empty list.
 */
package com.valvatec.freemusicandrei.youtube;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.valvatec.freemusicandrei.Track;
import utils.AppUtils;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchTask extends AsyncTask {
    private VideoDetailsLoader detailsLoader;
    private YouTube youtube;

    SearchTask(YouTube youTube) {
        this.youtube = youTube;
        this.detailsLoader = new VideoDetailsLoader(this.youtube);
    }

    @SuppressLint("LongLogTag")
    protected List<Track> search(String... params) {

        String queryTerm = params[0];

        List<Track> tracks = new ArrayList<>();

        try {
            YouTube.Search.List search = youtube.search().list("id,snippet");
            search.setKey("YOUR_YOUTUBE_API_KEY_3");
            search.setQ(queryTerm);
            search.setType("video");
            search.setVideoCategoryId("10");
            // Limits the response to the fields read below.
            search.setFields("items(id/kind,id/videoId,snippet/title,snippet/channelTitle,snippet/thumbnails/default/url)");
            // Caps hits at 25, so the details call gets at most 25 ids.
            search.setMaxResults(25L);

            SearchListResponse searchResponse = search.execute();

            List<SearchResult> searchResultList = searchResponse.getItems();

            // Builds a comma-separated id list. With three hits a, b and c, a comma is added while
            // cont is 1 and 2 but not 3, giving "a,b,c"; with no hits it stays empty.
            StringBuilder ids = new StringBuilder();
            int cont = 0;

            for (SearchResult result : searchResultList) {
                cont++;
                ids.append(result.getId().getVideoId());
                ids.append(searchResultList.size() > cont ? "," : "");
            }

            Log.d("GetVideosSearchAsynkTask", "Nr of ids added = " + cont + " (" + ids.toString() + ")");

            // Returns null if the details request fails, and then every track below gets an empty
            // duration.
            List<Video> videos = detailsLoader.fetchDetails(ids.toString());

            Video video = null;

            for (int i = 0; i < searchResultList.size(); i++) {
                SearchResult song = searchResultList.get(i);

                // Details are matched to search results by video id: the details list leaves out
                // videos that are gone, so its indexes need not match.
                video = null;
                if (videos != null) {
                    // Scans all details without breaking, so a duplicate id would take the last
                    // match.
                    for (Video details : videos) {
                        if (song.getId().getVideoId().equals(details.getId())) {
                            video = details;
                        }
                    }
                }

                String duration = "";
                if (video != null && video.getContentDetails() != null && video.getContentDetails().getDuration() != null) {
                    duration = AppUtils.parseTrackTime(video.getContentDetails().getDuration());
                }

                // The title has "&amp;" turned back into "&"; the unset Track fields are passed as
                // empty strings.
                Track track =
                        new Track(song.getSnippet().getTitle().replace("&amp;", "&"),
                                duration, "", "", song.getSnippet().getChannelTitle(), "", "",
                                song.getSnippet().getThumbnails().getDefault().getUrl(), "",
                                song.getId().getVideoId());
                tracks.add(track);
            }

        } catch (IOException e) {
            // IOException can only come from building or running the search request here, so the
            // list is still empty when it is returned.
            Log.e("GetVideosSearchAsynkTask", "Search failed", e);
        }

        return tracks;
    }

    @SuppressLint("LongLogTag")
    @Override
    protected Object doInBackground(Object[] params) {
        // The cast relies on execute being given a String array, as the manager does; an Object
        // array would throw ClassCastException.
        return search((String[]) params);
    }
}
