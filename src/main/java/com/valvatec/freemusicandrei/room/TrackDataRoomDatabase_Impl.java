/*
 * Supplies the concrete database behind TrackDataRoomDatabase: it creates and checks the schema of
 * track_table, wires up change tracking for it and caches a single TrackDaoImpl. createOpenHelper
 * hands Room a delegate for schema version 1 whose hooks create the tables and validate an
 * existing file. On open, the delegate stores the connection, starts the invalidation tracker and
 * then runs registered callbacks such as roomCallback.
 */
package com.valvatec.freemusicandrei.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class TrackDataRoomDatabase_Impl extends TrackDataRoomDatabase {
  private volatile TrackDao _trackDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 and the two hash strings let RoomOpenHelper compare the stored schema identity
    // with this one when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `track_table`");
      }

      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `track_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoId` TEXT NOT NULL, `title` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `duration` TEXT NOT NULL, `orderInList` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 of room_master_table records this schema's identity hash for that comparison on
        // later opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"872d828487fea2dc2f3363c7489219d7\")");
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection and the invalidation tracker are set before user callbacks run, so a
        // callback that queries through a DAO sees a ready database.
        TrackDataRoomDatabase_Impl.this.mDatabase = _db;
        TrackDataRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (TrackDataRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = TrackDataRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            TrackDataRoomDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (TrackDataRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = TrackDataRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            TrackDataRoomDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsTrackTable = new HashMap<String, TableInfo.Column>(6);
        // Each entry gives the name, type, NOT NULL flag and primary key position; only id is part
        // of the key, at position 1.
        _columnsTrackTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTrackTable.put("videoId", new TableInfo.Column("videoId", "TEXT", true, 0));
        _columnsTrackTable.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsTrackTable.put("thumbnailUrl", new TableInfo.Column("thumbnailUrl", "TEXT", true, 0));
        _columnsTrackTable.put("duration", new TableInfo.Column("duration", "TEXT", true, 0));
        _columnsTrackTable.put("orderInList", new TableInfo.Column("orderInList", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrackTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrackTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTrackTable = new TableInfo("track_table", _columnsTrackTable, _foreignKeysTrackTable, _indicesTrackTable);
        final TableInfo _existingTrackTable = TableInfo.read(_db, "track_table");
        // Any difference between the expected and the actual table, such as a missing column or
        // changed nullability, stops the open with this exception.
        if (! _infoTrackTable.equals(_existingTrackTable)) {
          throw new IllegalStateException("Migration didn't properly handle track_table(com.valvatec.freemusicandrei.room.TrackData).\n"
                  + " Expected:\n" + _infoTrackTable + "\n"
                  + " Found:\n" + _existingTrackTable);
        }
      }
    }, "872d828487fea2dc2f3363c7489219d7", "26f19564d6c406eb42612c88a32ca09c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the delete, the checkpoint and VACUUM all block
    // on disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `track_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // These run after the transaction ends: a full WAL checkpoint writes the deletions into the
      // main file, and VACUUM, which SQLite refuses inside a transaction, then shrinks it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only track_table is tracked, which matches the table name the getAllTracks observer listens
    // for.
    return new InvalidationTracker(this, "track_table");
  }

  @Override
  public TrackDao trackDao() {
    // Double-checked against the volatile field, so at most one TrackDaoImpl is created and later
    // calls skip the lock.
    if (_trackDao != null) {
      return _trackDao;
    } else {
      synchronized(this) {
        if(_trackDao == null) {
          _trackDao = new TrackDaoImpl(this);
        }
        return _trackDao;
      }
    }
  }
}
