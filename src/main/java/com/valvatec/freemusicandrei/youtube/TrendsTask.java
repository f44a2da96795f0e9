/*
 * Fetches the mostPopular chart for video category 10 off the main thread and maps each video to a
 * Track with its parsed duration. If the request fails, it returns an empty list.
 */
package com.valvatec.freemusicandrei.youtube;

import android.os.AsyncTask;
import android.util.Log;

import com.valvatec.freemusicandrei.Track;
import utils.AppUtils;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TrendsTask extends AsyncTask {
    private YouTube youtube;

    TrendsTask(YouTube youTube) {
        this.youtube = youTube;
    }

    protected List<Track> fetchTrends(String... params) {
        String regionCode = params[0];

        List<Track> tracks = new ArrayList<>();

        try {
            YouTube.Videos.List list = youtube.videos().list("snippet,contentDetails");
            list.setChart("mostPopular");
            // nextInt(2) yields 0 or 1, so each key string is chosen about half the time.
            int r = new Random().nextInt(2);
            list.setKey(r % 2 == 0 ? "YOUR_YOUTUBE_API_KEY_1" : "YOUR_YOUTUBE_API_KEY_2");
            list.setVideoCategoryId("10");
            // Limits the response to the fields read below. The duration comes from this request,
            // so no second details call is needed.
            list.setFields("items(contentDetails/duration,id,snippet(title,channelTitle,thumbnails/default))");
            list.setMaxResults(30L);


            // An empty region code leaves the region unset, so the request goes out without a
            // region filter.
            if (!regionCode.isEmpty()) {
                Log.d("GetTrendsMusicAsynkTask", "region code set = " + regionCode);
                list.setRegionCode(regionCode);
            }

            VideoListResponse response = list.execute();

            List<Video> videos = response.getItems();

            for (Video song : videos) {
                // Null entries are skipped; the chained getters below read the fields named in the
                // field mask.
                if (song != null) {
                    String duration = AppUtils.parseTrackTime(song.getContentDetails().getDuration());

                    Track track =
                            new Track(song.getSnippet().getTitle().replace("&amp;", "&"),
                                    duration, "", "", song.getSnippet().getChannelTitle(), "", "",
                                    song.getSnippet().getThumbnails().getDefault().getUrl(), "",
                                    song.getId());
                    tracks.add(track);
                }
            }
        } catch (IOException e) {
            // Only building or running the request throws IOException here, so the returned list
            // is empty after a failure.
            Log.e("GetTrendsMusicAsynkTask", "Loading trends music failed", e);
        }

        return tracks;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchTrends((String[]) params);
    }
}
