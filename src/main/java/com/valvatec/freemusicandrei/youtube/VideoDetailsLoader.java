/*
 * Looks up contentDetails for one comma-separated string of video ids in a single request, picking
 * one of two keys at random. It returns null rather than an empty list when the request fails, so
 * callers must check for null.
 */
package com.valvatec.freemusicandrei.youtube;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import java.io.IOException;
import java.util.List;
import java.util.Random;

public class VideoDetailsLoader {
    private YouTube youtube;

    VideoDetailsLoader(YouTube youTube) {
        this.youtube = youTube;
    }

    List<Video> fetchDetails(String... params) {
        List<Video> videos = null;

        try {
            YouTube.Videos.List videosList = youtube.videos().list("contentDetails");

            int r = new Random().nextInt(2);
            videosList.setKey(r % 2 == 0 ? "YOUR_YOUTUBE_API_KEY_1" : "YOUR_YOUTUBE_API_KEY_2");
            // Only the first argument is used, and it holds all the ids, for example "a,b,c".
            videosList.setId(params[0]);

            VideoListResponse response = videosList.execute();
            videos = response.getItems();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return videos;
    }
}
