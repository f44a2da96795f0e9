/*
 * Sits between the view model and the DAO. The track list LiveData is fetched once and shared,
 * while each write is handed to its own AsyncTask so the database work runs off the calling
 * thread. The tasks are started with execute, which runs them one after another in the order they
 * were started, and results reach observers only through the LiveData refresh.
 */
package com.valvatec.freemusicandrei.room;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.os.AsyncTask;

import java.util.List;

public class TrackRepository {

    private TrackDao dao;
    private LiveData<List<TrackEntity>> tracks;

    public TrackRepository(Application application) {
        TrackDataRoomDatabase db = TrackDataRoomDatabase.getInstance(application);
        this.dao = db.trackDao();
        // Built once per repository; Room recomputes it on a background thread while it is
        // observed and after each table change.
        this.tracks = dao.getAllTracks();
    }

    LiveData<List<TrackEntity>> getTracks() {
        return tracks;
    }

    public void updateOrder(int trackId, int orderInList) {
        // Arguments travel as varargs: index 0 is the track id and index 1 the new position,
        // matching what doInBackground reads.
        new UpdateOrderTask(dao).execute(trackId, orderInList);
    }

    private static class UpdateOrderTask extends AsyncTask<Integer, Void, Void> {

        private TrackDao dao;

        public UpdateOrderTask(TrackDao dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            dao.updateOrder(integers[0], integers[1]);
            return null;
        }
    }

    public void insert(TrackEntity trackEntity) {
        new InsertTrackTask(dao).execute(trackEntity);
    }

    private static class InsertTrackTask extends AsyncTask<TrackEntity, Void, Void> {

        private TrackDao dao;

        InsertTrackTask(TrackDao dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(TrackEntity... track) {
            dao.insert(track[0]);
            return null;
        }
    }

    public void delete(TrackEntity trackEntity) {
        new DeleteTrackTask(dao).execute(trackEntity);
    }

    private static class DeleteTrackTask extends AsyncTask<TrackEntity, Void, Void> {

        private TrackDao dao;

        public DeleteTrackTask(TrackDao dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(TrackEntity... track) {
            // The deleted row count is discarded, so deleting a track that is already gone has no
            // visible effect.
            dao.delete(track[0]);
            return null;
        }

    }

}
