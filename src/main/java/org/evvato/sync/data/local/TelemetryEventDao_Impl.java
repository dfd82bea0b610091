/*
 * Room data-access code for the telemetry_events table, which queues telemetry rows until they are
 * marked sent. A row is pending while its sentAt is NULL. insert adds rows, pendingBatch reads the
 * oldest pending ones, markSent stamps a batch with a send time, and pruneOld deletes sent rows
 * older than a cutoff. Every method runs as a suspend call through CoroutinesRoom.execute, and
 * each write wraps its statement in an explicit transaction. The insertion adapter and the prune
 * statement are built once in the constructor and reused for the DAO's lifetime.
 */
package org.evvato.sync.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class TelemetryEventDao_Impl implements TelemetryEventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TelemetryEventEntity> __insertionAdapterOfTelemetryEventEntity;

  private final SharedSQLiteStatement __preparedStmtOfPruneOld;

  public TelemetryEventDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTelemetryEventEntity = new EntityInsertionAdapter<TelemetryEventEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity built with id 0 is inserted
        // without an explicit key and SQLite assigns one. A nonzero id is inserted as given, and
        // under OR ABORT any constraint clash aborts the statement and throws.
        return "INSERT OR ABORT INTO `telemetry_events` (`id`,`ts`,`outbound`,`event`,`alive`,`latencyMs`,`throughputKbps`,`errorClass`,`sentAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final TelemetryEventEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTs());
        // outbound and event are bound without a null check, unlike columns 6 to 9, so these two
        // values are treated as always present.
        statement.bindString(3, entity.getOutbound());
        statement.bindString(4, entity.getEvent());
        // alive is stored as the integer 1 or 0, and pendingBatch reads any nonzero value back as
        // true.
        final int _tmp = entity.getAlive() ? 1 : 0;
        statement.bindLong(5, _tmp);
        // Each nullable field binds SQL NULL when it is absent, so a new event with no sentAt is
        // stored as pending.
        if (entity.getLatencyMs() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLatencyMs());
        }
        if (entity.getThroughputKbps() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getThroughputKbps());
        }
        if (entity.getErrorClass() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getErrorClass());
        }
        if (entity.getSentAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSentAt());
        }
      }
    };
    this.__preparedStmtOfPruneOld = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows that already have a sentAt are removed. With olderThan = 1000, a row with ts
        // 900 and sentAt 950 is deleted, while a row with ts 900 and sentAt NULL stays because it
        // is still pending.
        final String _query = "DELETE FROM telemetry_events WHERE sentAt IS NOT NULL AND ts < ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final TelemetryEventEntity event, final Continuation<? super Long> $completion) {
    // Passing true runs the callable on Room's transaction executor. The inner begin/commit pair
    // makes the insert atomic, and insertAndReturnId yields the new row id.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfTelemetryEventEntity.insertAndReturnId(event);
          // If the insert throws, this line is skipped, and endTransaction in the finally block
          // rolls the insert back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object pruneOld(final long olderThan, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is acquired for each call and released in the outer finally, so it
        // is returned even if the delete or the transaction fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfPruneOld.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, olderThan);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfPruneOld.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object pendingBatch(final int limit,
      final Continuation<? super List<TelemetryEventEntity>> $completion) {
    // Returns at most limit pending rows, oldest ts first. A limit of 0 gives an empty list, and
    // in SQLite a negative limit removes the cap.
    final String _sql = "SELECT * FROM telemetry_events WHERE sentAt IS NULL ORDER BY ts ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // The cancellation signal lets the running query stop when the calling coroutine is cancelled.
    // This read passes false, so it opens no transaction.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TelemetryEventEntity>>() {
      @Override
      public List<TelemetryEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so a missing column throws instead of reading the wrong
          // index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
          final int _cursorIndexOfOutbound = CursorUtil.getColumnIndexOrThrow(_cursor, "outbound");
          final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
          final int _cursorIndexOfAlive = CursorUtil.getColumnIndexOrThrow(_cursor, "alive");
          final int _cursorIndexOfLatencyMs = CursorUtil.getColumnIndexOrThrow(_cursor, "latencyMs");
          final int _cursorIndexOfThroughputKbps = CursorUtil.getColumnIndexOrThrow(_cursor, "throughputKbps");
          final int _cursorIndexOfErrorClass = CursorUtil.getColumnIndexOrThrow(_cursor, "errorClass");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final List<TelemetryEventEntity> _result = new ArrayList<TelemetryEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TelemetryEventEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTs;
            _tmpTs = _cursor.getLong(_cursorIndexOfTs);
            final String _tmpOutbound;
            _tmpOutbound = _cursor.getString(_cursorIndexOfOutbound);
            final String _tmpEvent;
            _tmpEvent = _cursor.getString(_cursorIndexOfEvent);
            final boolean _tmpAlive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAlive);
            _tmpAlive = _tmp != 0;
            final Long _tmpLatencyMs;
            if (_cursor.isNull(_cursorIndexOfLatencyMs)) {
              _tmpLatencyMs = null;
            } else {
              _tmpLatencyMs = _cursor.getLong(_cursorIndexOfLatencyMs);
            }
            final Long _tmpThroughputKbps;
            if (_cursor.isNull(_cursorIndexOfThroughputKbps)) {
              _tmpThroughputKbps = null;
            } else {
              _tmpThroughputKbps = _cursor.getLong(_cursorIndexOfThroughputKbps);
            }
            final String _tmpErrorClass;
            if (_cursor.isNull(_cursorIndexOfErrorClass)) {
              _tmpErrorClass = null;
            } else {
              _tmpErrorClass = _cursor.getString(_cursorIndexOfErrorClass);
            }
            final Long _tmpSentAt;
            if (_cursor.isNull(_cursorIndexOfSentAt)) {
              _tmpSentAt = null;
            } else {
              _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
            }
            _item = new TelemetryEventEntity(_tmpId,_tmpTs,_tmpOutbound,_tmpEvent,_tmpAlive,_tmpLatencyMs,_tmpThroughputKbps,_tmpErrorClass,_tmpSentAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor and the pooled query are both released here, even when mapping a row
          // throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object markSent(final List<Long> ids, final long sentAt,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The SQL is built on every call because the IN list needs one placeholder per id, which a
        // shared prepared statement cannot provide.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE telemetry_events SET sentAt = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // sentAt takes index 1 and the ids start at 2. For ids [5, 7] and sentAt 1200, the SQL is
        // UPDATE telemetry_events SET sentAt = ? WHERE id IN (?,?), bound to 1200, 5 and 7.
        _stmt.bindLong(_argIndex, sentAt);
        _argIndex = 2;
        // Each Long is unboxed here, so a null element in ids throws NullPointerException before
        // the transaction begins.
        for (long _item : ids) {
          _stmt.bindLong(_argIndex, _item);
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * No type converters are needed, because every column maps directly to a long, an int or a
   * String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
