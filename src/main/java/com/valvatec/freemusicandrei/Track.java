package com.valvatec.freemusicandrei;

/**
 * One playable track, from a YouTube search or chart (video id set) or a SoundCloud listing
 * (stream URL set).
 */
public class Track {
    private String title;
    private String trackTime;
    private String streamUrl;
    private String waveformUrl;
    private String userName;
    private String avatarUrl;
    private String imageUrl;
    private String permalinkUrl;
    private String videoId;

    public Track(String title, String trackTime, String streamUrl, String waveformUrl, String userName,
                 String unused, String avatarUrl, String imageUrl, String permalinkUrl, String videoId) {
        this.title = title;
        this.trackTime = trackTime;
        this.streamUrl = streamUrl;
        this.waveformUrl = waveformUrl;
        this.userName = userName;
        this.avatarUrl = avatarUrl;
        this.imageUrl = imageUrl;
        this.permalinkUrl = permalinkUrl;
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getTrackTime() {
        return trackTime;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoId() {
        return videoId;
    }

    @Override
    public String toString() {
        return "Track{title='" + title + "', videoId='" + videoId + "', streamUrl='" + streamUrl + "'}";
    }
}
