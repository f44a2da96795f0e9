/*
 * Holds one saved track together with its place in the user's list. Every field except id is fixed
 * by the constructor.
 */
package com.valvatec.freemusicandrei.room;

/**
 * A row of track_table, as TrackDaoImpl binds and reads it. The id is 0 until the database gives
 * one.
 */
public class TrackEntity {
    /**
     * Left at 0 by the constructor; setId is the only way to change it, once the stored row's key
     * is known.
     */
    private int id;
    private String videoId;
    private String title;
    private String thumbnailUrl;
    private String duration;
    /**
     * Unlike id, the database does not assign this one: whoever builds the entity chooses it, and
     * later changes mean building a new entity.
     */
    private int orderInList;

    public TrackEntity(String videoId, String title, String thumbnailUrl, String duration, int orderInList) {
        this.videoId = videoId;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.duration = duration;
        this.orderInList = orderInList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getDuration() {
        return duration;
    }

    public int getOrderInList() {
        return orderInList;
    }

    @Override
    public String toString() {
        return "TrackEntity{id=" + id + ", videoId='" + videoId + "', title='" + title + "', orderInList=" + orderInList + "}";
    }
}
