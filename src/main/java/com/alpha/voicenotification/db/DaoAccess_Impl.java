/*
 * Stores, changes and reads ContactName objects as rows of the SQLite table ContactName through
 * Room, all on the one RoomDatabase passed to the constructor. The constructor builds three
 * statement adapters, each holding its SQL and binding a ContactName's fields in the column order
 * id, isBlacklist, isSelected, name, with booleans written as 1 or 0. Each write method runs one
 * adapter inside its own transaction, which is committed only if the statement finishes without
 * throwing. The three read methods return LiveData lists that run their query again whenever the
 * ContactName table is invalidated, so a write through this class is reflected in every observed
 * list.
 */
package com.alpha.voicenotification.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class DaoAccess_Impl implements DaoAccess {
    /**
     * Shared by every adapter and query below; its invalidation tracker is what ties writes to the
     * LiveData readers.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ContactName> __insertionAdapterOfContactName;

    private final EntityDeletionOrUpdateAdapter<ContactName> __deletionAdapterOfContactName;

    private final EntityDeletionOrUpdateAdapter<ContactName> __updateAdapterOfContactName;

    public DaoAccess_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfContactName = new EntityInsertionAdapter<ContactName>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL in the statement, so an unsaved ContactName
                // with id 0 is inserted with a NULL id while id 7 is inserted as 7; OR ABORT makes
                // a conflicting id raise an exception rather than replace the row.
                return "INSERT OR ABORT INTO `ContactName` (`id`,`isBlacklist`,`isSelected`,`name`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ContactName value) {
                stmt.bindLong(1, value.getId());
                final int _tmp;
                _tmp = value.isBlacklist() ? 1 : 0;
                stmt.bindLong(2, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isSelected() ? 1 : 0;
                stmt.bindLong(3, _tmp_1);
                // A null name is bound as SQL NULL, because bindString cannot take a null value.
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
            }
        };
        // Matches by id alone, so the other fields of the passed ContactName play no part in which
        // row is removed.
        this.__deletionAdapterOfContactName = new EntityDeletionOrUpdateAdapter<ContactName>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `ContactName` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ContactName value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfContactName = new EntityDeletionOrUpdateAdapter<ContactName>(__db) {
            @Override
            public String createQuery() {
                // The id is both set and matched, so an update can change every column but never
                // moves a row to a new id.
                return "UPDATE OR ABORT `ContactName` SET `id` = ?,`isBlacklist` = ?,`isSelected` = ?,`name` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ContactName value) {
                stmt.bindLong(1, value.getId());
                final int _tmp;
                _tmp = value.isBlacklist() ? 1 : 0;
                stmt.bindLong(2, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isSelected() ? 1 : 0;
                stmt.bindLong(3, _tmp_1);
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
                // Position 5 feeds the WHERE clause, so the row updated is the one whose stored id
                // equals getId(); with no such row the statement changes nothing.
                stmt.bindLong(5, value.getId());
            }
        };
    }

    /**
     * Returns the id of the new row as reported by the insertion adapter, which for an id of 0 is
     * the key the database chose.
     */
    @Override
    public long insertCustomItem(final ContactName contactName) throws Exception {
        // Refuses to run while the calling thread is inside a suspending Room transaction, before
        // a blocking one is opened here.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfContactName.insertAndReturnId(contactName);
            // Marked successful before returning, so the commit happens in the finally block; if
            // insertAndReturnId throws, this line is skipped and endTransaction rolls the insert
            // back.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteCustomItem(final ContactName contactName) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The count of deleted rows from handle is dropped, so deleting a ContactName whose id
            // is absent passes silently.
            __deletionAdapterOfContactName.handle(contactName);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateCustomItem(final ContactName contactName) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // As with delete, an update that matches no row is not reported to the caller.
            __updateAdapterOfContactName.handle(contactName);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public LiveData<List<ContactName>> contactNames() {
        // Unselected rows (isSelected 0) come first and then selected ones, each group sorted by
        // name.
        final String _sql = "SELECT * FROM ContactName ORDER BY isSelected,name";
        // The query has no parameters, so zero bind arguments are acquired; the same statement
        // object is reused every time the LiveData runs the query again.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Watches only the ContactName table; the false flag runs each query outside a
        // transaction, and the Callable is run again after any write that invalidates that table.
        return __db.getInvalidationTracker().createLiveData(new String[]{"ContactName"}, false, new Callable<List<ContactName>>() {
            @Override
            public List<ContactName> call() throws Exception {
                // Cursors are closed in the finally block below even if reading a column throws.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are looked up by name, so a missing column throws at once instead of
                    // reading a wrong index.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfIsBlacklist = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlacklist");
                    final int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelected");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    // Sized from the row count, so an empty table yields an empty list, never
                    // null.
                    final List<ContactName> _result = new ArrayList<ContactName>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final ContactName _item;
                        _item = new ContactName();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final boolean _tmpIsBlacklist;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsBlacklist);
                        // Any non-zero stored value reads as true, so 1 and also 2 would both give
                        // isBlacklist true.
                        _tmpIsBlacklist = _tmp != 0;
                        _item.setBlacklist(_tmpIsBlacklist);
                        final boolean _tmpIsSelected;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSelected);
                        _tmpIsSelected = _tmp_1 != 0;
                        _item.setSelected(_tmpIsSelected);
                        final String _tmpName;
                        // A NULL name comes back as a Java null rather than an empty string,
                        // mirroring how bind writes it.
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        _item.setName(_tmpName);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The pooled statement is released only when this Callable is garbage collected,
            // because every rerun of the query needs it.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<ContactName>> contactNamesSelected() {
        // Only rows with isSelected 1, sorted by name; the row mapping below is the same as in
        // contactNames.
        final String _sql = "SELECT * FROM ContactName WHERE isSelected=1 ORDER BY name";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return __db.getInvalidationTracker().createLiveData(new String[]{"ContactName"}, false, new Callable<List<ContactName>>() {
            @Override
            public List<ContactName> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfIsBlacklist = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlacklist");
                    final int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelected");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final List<ContactName> _result = new ArrayList<ContactName>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final ContactName _item;
                        _item = new ContactName();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final boolean _tmpIsBlacklist;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsBlacklist);
                        _tmpIsBlacklist = _tmp != 0;
                        _item.setBlacklist(_tmpIsBlacklist);
                        final boolean _tmpIsSelected;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSelected);
                        _tmpIsSelected = _tmp_1 != 0;
                        _item.setSelected(_tmpIsSelected);
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        _item.setName(_tmpName);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<ContactName>> contactNamesUnselected() {
        // Only rows with isSelected 0, sorted by name; together with contactNamesSelected this
        // splits the table into its two halves.
        final String _sql = "SELECT * FROM ContactName WHERE isSelected=0 ORDER BY name";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return __db.getInvalidationTracker().createLiveData(new String[]{"ContactName"}, false, new Callable<List<ContactName>>() {
            @Override
            public List<ContactName> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfIsBlacklist = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlacklist");
                    final int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelected");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final List<ContactName> _result = new ArrayList<ContactName>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final ContactName _item;
                        _item = new ContactName();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final boolean _tmpIsBlacklist;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsBlacklist);
                        _tmpIsBlacklist = _tmp != 0;
                        _item.setBlacklist(_tmpIsBlacklist);
                        final boolean _tmpIsSelected;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSelected);
                        _tmpIsSelected = _tmp_1 != 0;
                        _item.setSelected(_tmpIsSelected);
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        _item.setName(_tmpName);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * The empty list reflects that every column maps to a long, int or String directly, so no type
     * converter is needed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
