/*
 * Gives the UI the shared track list and forwards insert, delete and reorder calls to a
 * TrackRepository built from the application, so the data outlives activity recreation. Each write
 * returns at once and its effect appears later through getTracks.
 */
package com.valvatec.freemusicandrei.room;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;

import java.util.List;

public class TrackViewModel extends AndroidViewModel {

    private TrackRepository repository;
    private LiveData<List<TrackEntity>> tracks;

    public TrackViewModel(Application application) {
        super(application);
        repository = new TrackRepository(application);
        // Kept in a field so every getTracks call returns the same LiveData instance instead of
        // starting a new query.
        tracks = repository.getTracks();
    }

    public void updateOrder(int trackId, int orderInList) {
        repository.updateOrder(trackId, orderInList);
    }

    public void insert(TrackEntity trackEntity) {
        repository.insert(trackEntity);
    }

    public LiveData<List<TrackEntity>> getTracks() {
        return tracks;
    }

    public void delete(TrackEntity trackEntity) {
        repository.delete(trackEntity);
    }
}
