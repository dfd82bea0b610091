/*
 * Stores network telemetry events in the Room table network_events and reads them back. Every
 * method runs through CoroutinesRoom.execute and delivers its result to the given Continuation, so
 * callers use these methods as suspend functions. The writes (insert, trimToNewest, deleteBatch)
 * each run in their own transaction. The reads (pickBatch, count) run outside a transaction and
 * take a cancellation signal. pickBatch returns the oldest rows, deleteBatch removes rows by id,
 * and trimToNewest caps the table by creation time.
 */
package org.evvato.sync.telemetry.db;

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

import org.evvato.sync.telemetry.NetworkEvent;

public final class NetworkEventDao_Impl implements NetworkEventDao {
  private final RoomDatabase __db;

  /**
   * Writes one NetworkEvent with INSERT OR REPLACE, so a row whose id already exists is
   * overwritten instead of raising a conflict.
   */
  private final EntityInsertionAdapter<NetworkEvent> __insertionAdapterOfNetworkEvent;

  /**
   * The DELETE statement is shared across trimToNewest calls; each use must acquire it and then
   * release it.
   */
  private final SharedSQLiteStatement __preparedStmtOfTrimToNewest;

  public NetworkEventDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNetworkEvent = new EntityInsertionAdapter<NetworkEvent>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) binds NULL in place of an id of 0, which lets the table supply the key. A
        // non-zero id is written as given and, because of OR REPLACE, overwrites any row that
        // holds that id.
        return "INSERT OR REPLACE INTO `network_events` (`id`,`event_type`,`country`,`mcc_mnc`,`network_type`,`signal_band`,`latency_ms`,`outcome`,`install_id`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final NetworkEvent entity) {
        // Bind indexes 1 to 10 follow the column order of the INSERT above, so the two must be
        // changed together.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getEventType());
        // The columns country through outcome are optional and get an explicit NULL when the
        // entity leaves them unset.
        if (entity.getCountry() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCountry());
        }
        if (entity.getMccMnc() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getMccMnc());
        }
        if (entity.getNetworkType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getNetworkType());
        }
        if (entity.getSignalBand() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getSignalBand());
        }
        if (entity.getLatencyMs() == null) {
          statement.bindNull(7);
        } else {
          // latency_ms is the only optional numeric column. getLatencyMs returns a boxed Long,
          // which is unboxed here after the null check.
          statement.bindLong(7, entity.getLatencyMs());
        }
        if (entity.getOutcome() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getOutcome());
        }
        // install_id and created_at are bound without a null check, so every entity must carry
        // both.
        statement.bindString(9, entity.getInstallId());
        statement.bindLong(10, entity.getCreatedAt());
      }
    };
    this.__preparedStmtOfTrimToNewest = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps the keep rows with the newest created_at and deletes the rest. For example, with 5
        // rows and keep = 3, the subquery selects the 3 latest ids and the 2 oldest rows are
        // deleted. keep = 0 empties the table, while a negative keep means no limit in SQLite, so
        // nothing is deleted.
        final String _query = "DELETE FROM network_events WHERE id NOT IN (SELECT id FROM network_events ORDER BY created_at DESC LIMIT ?)";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final NetworkEvent event, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The insert and its commit share one transaction. If insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfNetworkEvent.insert(event);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object trimToNewest(final int keep, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is acquired and bound before the transaction begins. The outer
        // finally releases it even when the delete fails, so later calls can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfTrimToNewest.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, keep);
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
          __preparedStmtOfTrimToNewest.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object pickBatch(final int limit,
      final Continuation<? super List<NetworkEvent>> continuation) {
    // Rows come back oldest first (created_at ascending), so repeated batches drain the table in
    // age order, and limit caps how many rows each batch holds.
    final String _sql = "SELECT * FROM network_events ORDER BY created_at ASC LIMIT ?";
    // The query is taken from Room's pool with one argument slot and is released in the finally
    // block below after it is read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // Cancelling the calling coroutine fires this signal, which aborts the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NetworkEvent>>() {
      @Override
      public List<NetworkEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column index is looked up by name once per query. A missing column throws instead
          // of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
          final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
          final int _cursorIndexOfMccMnc = CursorUtil.getColumnIndexOrThrow(_cursor, "mcc_mnc");
          final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "network_type");
          final int _cursorIndexOfSignalBand = CursorUtil.getColumnIndexOrThrow(_cursor, "signal_band");
          final int _cursorIndexOfLatencyMs = CursorUtil.getColumnIndexOrThrow(_cursor, "latency_ms");
          final int _cursorIndexOfOutcome = CursorUtil.getColumnIndexOrThrow(_cursor, "outcome");
          final int _cursorIndexOfInstallId = CursorUtil.getColumnIndexOrThrow(_cursor, "install_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          // The list is sized to the cursor's row count, which is at most limit. An empty table
          // yields an empty list, never null.
          final List<NetworkEvent> _result = new ArrayList<NetworkEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpCountry;
            if (_cursor.isNull(_cursorIndexOfCountry)) {
              _tmpCountry = null;
            } else {
              _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
            }
            final String _tmpMccMnc;
            if (_cursor.isNull(_cursorIndexOfMccMnc)) {
              _tmpMccMnc = null;
            } else {
              _tmpMccMnc = _cursor.getString(_cursorIndexOfMccMnc);
            }
            final String _tmpNetworkType;
            if (_cursor.isNull(_cursorIndexOfNetworkType)) {
              _tmpNetworkType = null;
            } else {
              _tmpNetworkType = _cursor.getString(_cursorIndexOfNetworkType);
            }
            final String _tmpSignalBand;
            if (_cursor.isNull(_cursorIndexOfSignalBand)) {
              _tmpSignalBand = null;
            } else {
              _tmpSignalBand = _cursor.getString(_cursorIndexOfSignalBand);
            }
            // A boxed Long lets a NULL latency stay null instead of reading as 0.
            final Long _tmpLatencyMs;
            if (_cursor.isNull(_cursorIndexOfLatencyMs)) {
              _tmpLatencyMs = null;
            } else {
              _tmpLatencyMs = _cursor.getLong(_cursorIndexOfLatencyMs);
            }
            final String _tmpOutcome;
            if (_cursor.isNull(_cursorIndexOfOutcome)) {
              _tmpOutcome = null;
            } else {
              _tmpOutcome = _cursor.getString(_cursorIndexOfOutcome);
            }
            final String _tmpInstallId;
            _tmpInstallId = _cursor.getString(_cursorIndexOfInstallId);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final NetworkEvent _item = new NetworkEvent(_tmpId,_tmpEventType,_tmpCountry,_tmpMccMnc,_tmpNetworkType,_tmpSignalBand,_tmpLatencyMs,_tmpOutcome,_tmpInstallId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released even when mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object count(final Continuation<? super Integer> continuation) {
    final String _sql = "SELECT COUNT(*) FROM network_events";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row, so the fallback to 0 covers only a cursor that has no
          // rows.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteBatch(final List<Long> ids, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The SQL is built on each call because the IN list needs one placeholder per id. For
        // example, ids [4, 9, 12] produce DELETE FROM network_events WHERE id IN (?,?,?).
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM network_events WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // A fresh statement is compiled on each call instead of a shared one, because its text
        // depends on the list size.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (long _item : ids) {
          _stmt.bindLong(_argIndex, _item);
          _argIndex++;
        }
        // The bound delete commits in a single transaction, so either every listed row is removed
        // or none is.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * No type converters are needed, because every column maps directly to a String or a long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
