/*
 * Holds the app's track lists in one shared instance: the playing, search, genre and saved lists.
 * Activities store a list with a setter and later read single tracks by list type code and
 * position through getTrackByType, so callers only need to pass the code and index around. Each
 * setter keeps a reference to the caller's list rather than a copy, so later changes the caller
 * makes to that list are seen here.
 */
package com.valvatec.freemusicandrei;

import android.text.TextUtils;
import android.util.Log;

import com.valvatec.freemusicandrei.room.TrackEntity;

import java.util.ArrayList;
import java.util.List;

public class DataHolder {
    /**
     * Created when the class loads. getInstance returns this same object, and every list stays
     * null until its setter runs.
     */
    private static final DataHolder instance = new DataHolder();

    private List<Track> playingList;
    private List<Track> searchTracks;
    private List<Track> genreTracks;
    private List<TrackEntity> savedTracks;

    public static DataHolder getInstance() {
        return instance;
    }

    public Track getPlayingTrack(int position) {
        // Throws if position is out of range or the playing list was never set. Unlike
        // getSearchTrack, there is no fallback; getGenreTrack and getSavedTrack behave the same
        // way.
        return playingList.get(position);
    }

    public Track getTrackByType(int type, int position) {
        // list type codes: 382 saved, 3257 genre, 332 playing list, 322 search
        Track toReturn = null;
        // A saved entry is copied into a new Track on each call, with only title, artwork,
        // duration and video id filled. An unknown type returns null.
        if (type == 382) {
            TrackEntity track = DataHolder.getInstance().getSavedTrack(position);
            toReturn = new Track(track.getTitle(), track.getDuration(), "", "", "", "", "", track.getThumbnailUrl(), "", track.getVideoId());
        } else if (type == 3257) {
            toReturn = DataHolder.getInstance().getGenreTrack(position);
        } else if (type == 332) {
            toReturn = DataHolder.getInstance().getPlayingTrack(position);
        } else if (type == 322) {
            toReturn = DataHolder.getInstance().getSearchTrack(position);
        }
        return toReturn;
    }

    public List<Track> getPlayingList() {
        return playingList;
    }

    public void setPlayingList(List<Track> list) {
        // The previous list is emptied before the new one replaces it, so any other holder of the
        // old reference sees it empty.
        if (this.playingList != null) {
            this.playingList.clear();
        }
        this.playingList = list;
    }

    /**
     * Linear scan. savedTracks must be set first. Two null video ids count as a match.
     */
    public boolean isSaved(String videoId) {
        boolean result = false;
        for (TrackEntity t : savedTracks) {
            if (TextUtils.equals(t.getVideoId(), videoId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public Track getSearchTrack(int position) {
        Track track;
        try {
            track = searchTracks.get(position);
        } catch (IndexOutOfBoundsException e) {
            Log.e("DataHolder", "IndexOutOfBoundsException", e.fillInStackTrace());
            // An out-of-range position is logged and answered with a Track whose ten fields are
            // all empty strings, so callers always get a non-null value here.
            track = new Track("","","","","","","","","","");
        }

        return track;
    }

    public List<Track> getSearchTracks() {
        return searchTracks;
    }

    public void setSearchTracks(List<Track> searchTracks) {
        // A fresh empty list is created only so the clear below has something to act on the first
        // time. It is then dropped in favour of the caller's list.
        if (this.searchTracks == null) {
            this.searchTracks = new ArrayList<>();
        }
        this.searchTracks.clear();
        this.searchTracks = searchTracks;
    }

    public Track getGenreTrack(int position) {
        return genreTracks.get(position);
    }

    public List<Track> getGenreTracks() {
        return genreTracks;
    }

    public void setGenreTracks(List<Track> genreTracks) {
        if (this.genreTracks == null) {
            this.genreTracks = new ArrayList<Track>();
        }
        this.genreTracks.clear();
        this.genreTracks = genreTracks;
    }

    public TrackEntity getSavedTrack(int position) {
        return savedTracks.get(position);
    }

    public List<TrackEntity> getSavedTracks() {
        return savedTracks;
    }

    public void setSavedTracks(List<TrackEntity> savedTracks) {
        if (this.savedTracks == null) {
            this.savedTracks = new ArrayList<>();
        }
        // isSaved scans whatever list is stored here, so it reflects the caller's list directly.
        this.savedTracks.clear();
        this.savedTracks = savedTracks;
    }
}
