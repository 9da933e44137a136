/*
 * Implements TrainingTrackDAO on a RoomDatabase by binding entity fields to SQL parameters and
 * mapping cursor rows back into new TrainingTrack and GPSTrack objects. The constructor builds two
 * insertion adapters, one update adapter and four delete statements, all tied to the same database
 * and reused by every later call. Each write method runs in its own transaction, which commits
 * only if the statement finishes without throwing. Each read method runs a pooled query, copies
 * every row into fresh objects, then closes the cursor and returns the query to its pool before
 * the result reaches the caller.
 */
package com.peltatro.training.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TrainingTrackDAO_Impl implements TrainingTrackDAO {
  // Database that every adapter, statement and query in this class runs on; each method checks its
  // state and opens transactions or cursors on it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert, update and delete call instead of
  // being recreated each time.
  private final EntityInsertionAdapter<GPSTrack> __insertionAdapterOfGPSTrack;

  private final EntityInsertionAdapter<TrainingTrack> __insertionAdapterOfTrainingTrack;

  private final EntityDeletionOrUpdateAdapter<TrainingTrack> __updateAdapterOfTrainingTrack;

  // Each delete statement is a single shared instance, so every acquire in a delete method must be
  // paired with a release, or later calls cannot reuse the instance.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTrainingTrack;

  private final SharedSQLiteStatement __preparedStmtOfDeleteGPSTrack;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSpecificGPSTrack;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSpecificTraining;

  public TrainingTrackDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGPSTrack = new EntityInsertionAdapter<GPSTrack>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a uid of 0 into NULL, so SQLite assigns the next key: a new GPSTrack with
        // uid 0 gets a fresh key, while a uid that already exists makes OR ABORT throw a
        // constraint error.
        return "INSERT OR ABORT INTO `GPSTrack` (`uid`,`lat`,`lng`,`timestamp`,`trainingid`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GPSTrack value) {
        stmt.bindLong(1, value.uid);
        stmt.bindDouble(2, value.lat);
        stmt.bindDouble(3, value.lng);
        // Null strings go through bindNull so that the column holds SQL NULL, which the read
        // methods turn back into a Java null.
        if (value.timestamp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.timestamp);
        }
        if (value.training_id == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.training_id);
        }
      }
    };
    this.__insertionAdapterOfTrainingTrack = new EntityInsertionAdapter<TrainingTrack>(__db) {
      @Override
      public String createQuery() {
        // Parameters follow the column list: uid, permit, trainingid, tracking.
        return "INSERT OR ABORT INTO `TrainingTrack` (`uid`,`permit`,`trainingid`,`tracking`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrainingTrack value) {
        stmt.bindLong(1, value.uid);
        if (value.permit == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.permit);
        }
        if (value.training_id == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.training_id);
        }
        final int _tmp;
        // SQLite has no boolean type, so the flag is stored as 1 or 0; the tracking IS 0 filter in
        // getActiveTraining depends on this encoding.
        _tmp = value.tracking ? 1 : 0;
        stmt.bindLong(4, _tmp);
      }
    };
    this.__updateAdapterOfTrainingTrack = new EntityDeletionOrUpdateAdapter<TrainingTrack>(__db) {
      @Override
      public String createQuery() {
        // SET also writes uid, but it is bound to the same value as the WHERE key, so the row
        // keeps its key. If no row has that uid, nothing changes and no error is raised.
        return "UPDATE OR ABORT `TrainingTrack` SET `uid` = ?,`permit` = ?,`trainingid` = ?,`tracking` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrainingTrack value) {
        stmt.bindLong(1, value.uid);
        if (value.permit == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.permit);
        }
        if (value.training_id == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.training_id);
        }
        final int _tmp;
        _tmp = value.tracking ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // The fifth parameter repeats uid for the WHERE clause. insertTraining never stores 0 as a
        // key, so an object that was never saved and still has uid 0 normally matches no row.
        stmt.bindLong(5, value.uid);
      }
    };
    // These delete statements take no parameters and empty the whole table.
    this.__preparedStmtOfDeleteTrainingTrack = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TrainingTrack";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteGPSTrack = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM GPSTrack";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSpecificGPSTrack = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The single placeholder is bound for each call in deleteSpecificGPSTrack.
        final String _query = "DELETE FROM GPSTrack WHERE trainingid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSpecificTraining = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TrainingTrack WHERE trainingid = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertGPS(final GPSTrack gpsTrack) {
    // Room check that this blocking call is not being made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, for example on a duplicate uid, setTransactionSuccessful is skipped
      // and endTransaction rolls the transaction back; the exception then reaches the caller.
      __insertionAdapterOfGPSTrack.insert(gpsTrack);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertTraining(final TrainingTrack trainingTrack) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTrainingTrack.insert(trainingTrack);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateTrainingTrack(final TrainingTrack trainingTrack) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity to the UPDATE statement and runs it; the number of rows it changes
      // is not returned to the caller.
      __updateAdapterOfTrainingTrack.handle(trainingTrack);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTrainingTrack() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released in finally after
    // endTransaction, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTrainingTrack.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows is discarded; on an empty table this does nothing and raises no
      // error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTrainingTrack.release(_stmt);
    }
  }

  @Override
  public void deleteGPSTrack() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGPSTrack.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteGPSTrack.release(_stmt);
    }
  }

  @Override
  public void deleteSpecificGPSTrack(String trainingId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSpecificGPSTrack.acquire();
    int _argIndex = 1;
    // A null id is bound as NULL, and in SQL trainingid = NULL is never true, so null deletes no
    // rows, including rows whose trainingid is NULL.
    if (trainingId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, trainingId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSpecificGPSTrack.release(_stmt);
    }
  }

  // Removes only TrainingTrack rows; GPSTrack rows with the same trainingid stay until
  // deleteSpecificGPSTrack is also called.
  @Override
  public void deleteSpecificTraining(String trainingId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSpecificTraining.acquire();
    int _argIndex = 1;
    if (trainingId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, trainingId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSpecificTraining.release(_stmt);
    }
  }

  @Override
  public List<TrainingTrack> getAllTraining() {
    final String _sql = "SELECT * FROM trainingtrack";
    // Takes a pooled query object sized for zero arguments; it goes back to the pool in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for the cursor without copying it, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, and the call throws if a
      // column is missing, so each row can then be read by index.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfPermit = CursorUtil.getColumnIndexOrThrow(_cursor, "permit");
      final int _cursorIndexOfTrainingId = CursorUtil.getColumnIndexOrThrow(_cursor, "trainingid");
      final int _cursorIndexOfTracking = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking");
      // The list capacity comes from the row count; an empty table yields an empty list, never
      // null.
      final List<TrainingTrack> _result = new ArrayList<TrainingTrack>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrainingTrack _item;
        _item = new TrainingTrack();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfPermit)) {
          _item.permit = null;
        } else {
          _item.permit = _cursor.getString(_cursorIndexOfPermit);
        }
        if (_cursor.isNull(_cursorIndexOfTrainingId)) {
          _item.training_id = null;
        } else {
          _item.training_id = _cursor.getString(_cursorIndexOfTrainingId);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfTracking);
        // Any nonzero stored value reads as true, and only 0 reads as false.
        _item.tracking = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TrainingTrack> getActiveTraining() {
    // The row mapping matches getAllTraining; only the filter differs, so the list holds just the
    // sessions saved with tracking false.
    final String _sql = "SELECT * FROM trainingtrack WHERE tracking IS 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfPermit = CursorUtil.getColumnIndexOrThrow(_cursor, "permit");
      final int _cursorIndexOfTrainingId = CursorUtil.getColumnIndexOrThrow(_cursor, "trainingid");
      final int _cursorIndexOfTracking = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking");
      final List<TrainingTrack> _result = new ArrayList<TrainingTrack>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrainingTrack _item;
        _item = new TrainingTrack();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfPermit)) {
          _item.permit = null;
        } else {
          _item.permit = _cursor.getString(_cursorIndexOfPermit);
        }
        if (_cursor.isNull(_cursorIndexOfTrainingId)) {
          _item.training_id = null;
        } else {
          _item.training_id = _cursor.getString(_cursorIndexOfTrainingId);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfTracking);
        _item.tracking = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TrainingTrack getSpecificTraining(String trainingId) {
    // The placeholder on the left gives the same comparison as trainingid = ?; a null id matches
    // nothing, and the method then returns null.
    final String _sql = "SELECT * FROM trainingtrack WHERE ? = trainingid";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (trainingId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trainingId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfPermit = CursorUtil.getColumnIndexOrThrow(_cursor, "permit");
      final int _cursorIndexOfTrainingId = CursorUtil.getColumnIndexOrThrow(_cursor, "trainingid");
      final int _cursorIndexOfTracking = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking");
      final TrainingTrack _result;
      // Only the first row is read. Without ORDER BY, which row comes first among several rows
      // with the same trainingid is not fixed, and the rest are ignored. With no match the result
      // is null.
      if(_cursor.moveToFirst()) {
        _result = new TrainingTrack();
        _result.uid = _cursor.getInt(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfPermit)) {
          _result.permit = null;
        } else {
          _result.permit = _cursor.getString(_cursorIndexOfPermit);
        }
        if (_cursor.isNull(_cursorIndexOfTrainingId)) {
          _result.training_id = null;
        } else {
          _result.training_id = _cursor.getString(_cursorIndexOfTrainingId);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfTracking);
        _result.tracking = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GPSTrack> getSpecificTrainingGPS(String trainingId) {
    // Returns every GPS point whose trainingid equals the argument, or an empty list when there is
    // none or when the id is null.
    final String _sql = "SELECT * FROM gpstrack WHERE ? = trainingid";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (trainingId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trainingId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfTrainingId = CursorUtil.getColumnIndexOrThrow(_cursor, "trainingid");
      final List<GPSTrack> _result = new ArrayList<GPSTrack>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GPSTrack _item;
        _item = new GPSTrack();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        // Coordinates are read back as doubles, matching the bindDouble calls in the GPSTrack
        // insertion adapter.
        _item.lat = _cursor.getDouble(_cursorIndexOfLat);
        _item.lng = _cursor.getDouble(_cursorIndexOfLng);
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _item.timestamp = null;
        } else {
          _item.timestamp = _cursor.getString(_cursorIndexOfTimestamp);
        }
        if (_cursor.isNull(_cursorIndexOfTrainingId)) {
          _item.training_id = null;
        } else {
          _item.training_id = _cursor.getString(_cursorIndexOfTrainingId);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The list is empty because every column is an int, a double, a String or a boolean stored as an
  // integer, so no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
