/*
 * Declares the track table operations the repository calls: insert, delete and reorder one track,
 * plus an observable list of all tracks.
 */
package com.valvatec.freemusicandrei.room;

import android.arch.lifecycle.LiveData;

import java.util.List;

public interface TrackDao {
    void insert(TrackEntity track);
    int delete(TrackEntity track);
    LiveData<List<TrackEntity>> getAllTracks();
    void updateOrder(int trackId, int orderInList);
}
