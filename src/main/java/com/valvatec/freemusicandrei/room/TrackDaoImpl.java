/*
 * Runs each track query against a RoomDatabase through statements that are built once in the
 * constructor and reused on every call. Each write runs inside a transaction, so it commits in
 * full or rolls back. The listing query returns LiveData whose contents are recomputed whenever
 * the invalidation tracker reports a change to track_table. Insert, delete and reorder therefore
 * reach observers of getAllTracks with no extra notification code.
 */
package com.valvatec.freemusicandrei.room;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TrackDaoImpl implements TrackDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<TrackEntity> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<TrackEntity> deletionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  private final SharedSQLiteStatement updateOrderStatement;

  public TrackDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<TrackEntity>(database) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL so SQLite assigns the next autoincrement id. For
        // example, a new track built with id 0 gets a fresh id, while one with id 7 is stored as
        // 7, and a clash with an existing id aborts the insert.
        return "INSERT OR ABORT INTO `track_table`(`id`,`videoId`,`title`,`thumbnailUrl`,`duration`,`orderInList`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackEntity value) {
        stmt.bindLong(1, value.getId());
        // Null strings are bound as NULL, but the table declares these columns NOT NULL, so a
        // track missing any of them fails the insert with a constraint error.
        if (value.getVideoId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getVideoId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getThumbnailUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getThumbnailUrl());
        }
        if (value.getDuration() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDuration());
        }
        stmt.bindLong(6, value.getOrderInList());
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<TrackEntity>(database) {
      @Override
      public String createQuery() {
        // Rows are matched on id alone, so the other fields of the passed track need not match the
        // stored row.
        return "DELETE FROM `track_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM track_table";
        return _query;
      }
    };
    this.updateOrderStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new position and placeholder 2 the track id, and updateOrder binds
        // them in that order.
        final String _query = "UPDATE track_table SET orderInList = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public LiveData<List<TrackEntity>> getAllTracks() {
    // The highest orderInList comes first: stored orders 1, 3, 2 are returned as 3, 2, 1. The
    // query takes no arguments and is acquired once, then reused for every recomputation.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from track_table ORDER BY orderInList DESC", 0);
    return new ComputableLiveData<List<TrackEntity>>() {
      private Observer _observer;

      @Override
      protected List<TrackEntity> compute() {
        // The observer is kept in a field because the tracker holds it only weakly, so the field
        // keeps it alive as long as this LiveData.
        if (_observer == null) {
          // The observer is registered on the first compute. Any write to track_table then calls
          // invalidate, which makes the LiveData run compute again and publish a fresh list.
          _observer = new Observer("track_table") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          // registers the observer with the database's invalidation tracker
          database.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = database.query(_statement);
        try {
          // Columns are looked up by name, so the order of SELECT * columns does not matter, and a
          // missing column throws instead of reading the wrong value.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfVideoId = _cursor.getColumnIndexOrThrow("videoId");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfThumbnailUrl = _cursor.getColumnIndexOrThrow("thumbnailUrl");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfOrderInList = _cursor.getColumnIndexOrThrow("orderInList");
          // The list is sized from the row count, and an empty table yields an empty list, not
          // null.
          final List<TrackEntity> _result = new ArrayList<TrackEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TrackEntity _item;
            final String _tmpVideoId;
            _tmpVideoId = _cursor.getString(_cursorIndexOfVideoId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpThumbnailUrl;
            _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
            final String _tmpDuration;
            _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            final int _tmpOrderInList;
            _tmpOrderInList = _cursor.getInt(_cursorIndexOfOrderInList);
            _item = new TrackEntity(_tmpVideoId,_tmpTitle,_tmpThumbnailUrl,_tmpDuration,_tmpOrderInList);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            // The id is not a constructor argument, so it is set afterwards from the row.
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even when reading throws, so a failed compute does not leak it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the reusable query to Room's pool once this LiveData is collected.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public void updateOrder(int trackId, int orderInList) {
    // The shared statement is borrowed here and handed back by release in the finally block, so
    // later calls can reuse it.
    final SupportSQLiteStatement _stmt = updateOrderStatement.acquire();
    int _argIndex = 1;
    database.beginTransaction();
    try {
      _stmt.bindLong(_argIndex, orderInList);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, trackId);
      // executes the bound UPDATE statement
      _stmt.executeUpdateDelete();
      // A trackId with no matching row updates nothing and still commits without error.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateOrderStatement.release(_stmt);
    }
  }

  @Override
  public void insert(TrackEntity track) {
    database.beginTransaction();
    try {
      // The transaction commits only if insert returns. A constraint failure throws before
      // setTransactionSuccessful, so endTransaction rolls back.
      insertionAdapter.insert(track);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int delete(TrackEntity track) {
    int _total = 0;
    database.beginTransaction();
    try {
      // handle returns the number of rows removed: 1 when the track's id exists and 0 otherwise,
      // since id is the primary key.
      _total += deletionAdapter.handle(track);
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
    }
  }
}
