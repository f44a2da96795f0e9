/*
 * Holds one process-wide database named track_database and hands out its TrackDao. getInstance
 * builds it lazily with double-checked locking, and roomCallback is attached so that its onOpen
 * runs each time Room opens the underlying file.
 */
package com.valvatec.freemusicandrei.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;
import android.os.AsyncTask;

public abstract class TrackDataRoomDatabase extends RoomDatabase {

    /**
     * volatile lets the unsynchronized first check see a fully built instance that another thread
     * published.
     */
    private static volatile TrackDataRoomDatabase instance;

    public abstract TrackDao trackDao();

    static TrackDataRoomDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (TrackDataRoomDatabase.class) {
                if (instance == null) {
                    // The application context is used so the singleton does not hold on to the
                    // caller's shorter-lived context, and Room builds the concrete _Impl subclass.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            TrackDataRoomDatabase.class, "track_database")
                            .addCallback(roomCallback)
                            .build();
                }
            }
        }
        return instance;
    }

    private static RoomDatabase.Callback roomCallback = new RoomDatabase.Callback () {
     @Override
        public void onOpen(SupportSQLiteDatabase db) {
            super.onOpen(db);
            // the task is only created, never executed
            new PopulateDbTask(instance);
     }
    };

    private static class PopulateDbTask extends AsyncTask<Void, Void, Void> {
        private final TrackDao dao;

        PopulateDbTask(TrackDataRoomDatabase instance) {
            // The DAO is fetched from the passed database, so instance must already be set when
            // this constructor runs.
            dao = instance.trackDao();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }

}
