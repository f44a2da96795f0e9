package com.valvatec.freemusicandrei;

/**
 * One playable track, from a YouTube search or chart (video id set) or a SoundCloud listing
 * (stream URL set).
 */
public class Track {
    private String title;
    private String trackTime;
    private String streamUrl;
    private String userName;
    private String imageUrl;
    private String videoId;

    /** Takes what its callers list; nothing reads the waveform, avatar and permalink URLs, so they aren't kept. */
    public Track(String title, String trackTime, String streamUrl, String waveformUrl, String userName,
                 String unused, String avatarUrl, String imageUrl, String permalinkUrl, String videoId) {
        this.title = title;
        this.trackTime = trackTime;
        this.streamUrl = streamUrl;
        this.userName = userName;
        this.imageUrl = imageUrl;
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
